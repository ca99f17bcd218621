// Stand-in for the platform's data store repository: data stores held in memory by uuid. Each is also a
// content object in the content service, which gives it its id and uuid and holds who may view it.
// Tests and the host put data stores in through put.
package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreConfigRepository {
  private final ContentService contentService;
  private final Map<String, PersistedDataStoreConfig> dataStores = new ConcurrentHashMap<>();

  public DataStoreConfigRepository(ContentService contentService) {
    this.contentService = contentService;
  }

  /** Stores a data store viewable by the given users and groups (none: everyone). */
  public PersistedDataStoreConfig put(String name, String dataSourceKey, String... viewerNamesAndGroupUuids) {
    Content content = new Content(name);
    contentService.put(content, viewerNamesAndGroupUuids);
    PersistedDataStoreConfig dataStore = new PersistedDataStoreConfig(content.getId(), content.getUuid(), name, dataSourceKey);
    dataStores.put(dataStore.getUuid(), dataStore);
    return dataStore;
  }

  /** The data store, if the current user may view it. */
  public PersistedDataStoreConfig getVersion(String uuid, Integer versionNumber)
      throws DataStoreConfigNotFoundException, PrivilegeException {
    PersistedDataStoreConfig dataStore = dataStores.get(uuid);
    if (dataStore == null || !PersistedDataStoreConfig.VERSION_NUMBER_LATEST.equals(versionNumber)) {
      throw new DataStoreConfigNotFoundException("No data store " + uuid + " at version " + versionNumber);
    }
    try {
      if (!contentService.canView(dataStore.getId())) {
        throw new PrivilegeException("The current user may not view data store " + uuid);
      }
    } catch (InvalidContentException e) {
      throw new DataStoreConfigNotFoundException(e.getMessage());
    }
    return dataStore;
  }
}
