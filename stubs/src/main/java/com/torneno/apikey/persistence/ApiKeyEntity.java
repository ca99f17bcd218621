// Stand-in for the platform's stored API key: its id, alias, service account, owner and url stub,
// and whether it is still active (not revoked).
package com.torneno.apikey.persistence;

public class ApiKeyEntity {
  private final Long id;
  private final String alias;
  private final Long serviceAccountId;
  private final ApiKeyOwner owner;
  private final String urlStub;
  private final boolean active;

  public ApiKeyEntity(Long id, String alias, Long serviceAccountId, ApiKeyOwner owner, String urlStub, boolean active) {
    this.id = id;
    this.alias = alias;
    this.serviceAccountId = serviceAccountId;
    this.owner = owner;
    this.urlStub = urlStub;
    this.active = active;
  }

  public Long getId() {
    return id;
  }

  public String getAlias() {
    return alias;
  }

  public Long getServiceAccountId() {
    return serviceAccountId;
  }

  public ApiKeyOwner getOwner() {
    return owner;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public boolean isActive() {
    return active;
  }
}
