// Stand-in for the platform's stored data store: its id and uuid (those of its content object), name
// and the key of its data source. Only the latest version is held.
package com.torneno.type.external.config;

public class PersistedDataStoreConfig {
  public static final Integer VERSION_NUMBER_LATEST = -1;

  private final Long id;
  private final String uuid;
  private final String name;
  private final String dataSourceKey;

  PersistedDataStoreConfig(Long id, String uuid, String name, String dataSourceKey) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.dataSourceKey = dataSourceKey;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }
}
