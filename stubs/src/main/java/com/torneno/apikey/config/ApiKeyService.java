// Stand-in for the platform's API key service, keys held in memory: createToken makes a random
// secret token, persistTokenMetadata stores it as a key (alias, service account, owner, url stub)
// with a new id, getToken finds the latest key stored for an owner and url stub, revokeToken
// deactivates a key.
package com.torneno.apikey.config;

import com.torneno.apikey.exceptions.ApiKeyException;
import com.torneno.apikey.persistence.ApiKeyEntity;
import com.torneno.apikey.persistence.ApiKeyOwner;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiKeyService {
  private static final Logger LOG = LoggerFactory.getLogger(ApiKeyService.class);

  private final SecureRandom random = new SecureRandom();
  /** Tokens created and not yet stored, by uuid. */
  private final Map<String, String> createdTokens = new ConcurrentHashMap<>();
  private final Map<Long, ApiKeyEntity> keys = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1);

  public TokenCreateResult createToken() {
    byte[] secret = new byte[32];
    random.nextBytes(secret);
    String uuid = UUID.randomUUID().toString();
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    createdTokens.put(uuid, token);
    return new TokenCreateResult(token, uuid);
  }

  /** Stores the created token of that uuid as an active key; returns the key's id. */
  public Long persistTokenMetadata(String uuid, String alias, Long serviceAccountId, ApiKeyOwner owner, String urlStub)
      throws ApiKeyException {
    if (createdTokens.remove(uuid) == null) {
      throw new ApiKeyException("No created token with uuid " + uuid + " to store");
    }
    Long id = nextId.getAndIncrement();
    keys.put(id, new ApiKeyEntity(id, alias, serviceAccountId, owner, urlStub, true));
    LOG.debug("Stored API key {} ({})", id, alias);
    return id;
  }

  public void revokeToken(Long id) throws ApiKeyException {
    ApiKeyEntity key = keys.get(id);
    if (key == null) {
      throw new ApiKeyException("No API key with id " + id);
    }
    keys.put(id, new ApiKeyEntity(id, key.getAlias(), key.getServiceAccountId(), key.getOwner(), key.getUrlStub(), false));
  }

  /** The latest key stored for the owner and url stub, revoked or not. */
  public ApiKeyEntity getToken(ApiKeyOwner owner, String urlStub) throws ApiKeyException {
    return keys.values().stream()
        .filter(key -> key.getOwner() == owner && Objects.equals(key.getUrlStub(), urlStub))
        .max(Comparator.comparing(ApiKeyEntity::getId))
        .orElseThrow(() -> new ApiKeyException("No API key of " + owner + " for url stub " + urlStub));
  }
}
