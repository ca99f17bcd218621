/*
 * Manages the API key tied to one portal's URL stub through a publish or unpublish.
 * setupForPublish finds the key stored for the previous stub and decides whether it can be kept.
 * If not, it marks that key for revocation and creates a new key for the new service account.
 * Afterward, onPublishSuccess revokes the marked key, and onPublishFinish revokes the new key only
 * if setup ran and success was never reported. The flags and ids live in instance fields that are
 * never reset, so a reused instance would carry over the previous publish's state.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ag.ExtendedUserService;
import com.torneno.apikey.config.ApiKeyService;
import com.torneno.apikey.config.TokenCreateResult;
import com.torneno.apikey.exceptions.ApiKeyException;
import com.torneno.apikey.persistence.ApiKeyEntity;
import com.torneno.apikey.persistence.ApiKeyOwner;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.type.refs.UserRef;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalApiKeyManager {
    private final UserService userService;
    private final ExtendedUserService extendedUserService;
    private final ApiKeyService apiKeyService;
    private final SecurityEscalator securityEscalator;
    private final Logger LOG = LoggerFactory.getLogger(PortalApiKeyManager.class);
    /**
     * Holds the token text of a key created by this instance, and stays null until
     * generateNewAPIKey succeeds.
     */
    private String generatedApiKey;
    private Long generatedApiKeyId;
    /**
     * Set by setupForPublish or putIfMissingAPIKey; the key is revoked only when onPublishSuccess
     * runs.
     */
    private Long idOfApiKeyToRevoke;
    /**
     * onPublishFinish reads these two flags to tell a publish that failed after setup from one
     * that never began.
     */
    private boolean wasPublishSuccess;
    private boolean wasSetupCalled;

    public PortalApiKeyManager(
            UserService userService,
            ExtendedUserService extendedUserService,
            ApiKeyService apiKeyService,
            SecurityEscalator securityEscalator
    ) {
        this.extendedUserService = extendedUserService;
        this.userService = userService;
        this.apiKeyService = apiKeyService;
        this.securityEscalator = securityEscalator;
    }
    
    String getGeneratedApiKey() {
        return generatedApiKey;
    }

    Long getIdOfApiKeyToRevoke() {
        return idOfApiKeyToRevoke;
    }

    Long getGeneratedApiKeyId() {
        return generatedApiKeyId;
    }

    /**
     * Cases: an active old key with an equal stub and an equal account is reused, so nothing is
     * revoked or created. A changed stub with an account revokes the old key and creates a new
     * one. An empty account UUID revokes any old key and creates none.
     */
    void setupForPublish(String lastComputedUrlStub, String newServiceAccountUuid, String newComputedUrlStub) throws ApiKeyException {
        // This is set first, so if a later step throws, onPublishFinish still treats the publish
        // as failed and revokes any key that was already generated.
        wasSetupCalled = true;

        ApiKeyEntity lastUsedApiKey = getApiKeyFromUrlStub(lastComputedUrlStub);

        Long lastUsedServiceAccountId = lastUsedApiKey == null
                ? null
                : lastUsedApiKey.getServiceAccountId();
        Long newServiceAccountId =  Strings.isNullOrEmpty(newServiceAccountUuid)
                ? null
                : getServiceAccountUserId(newServiceAccountUuid);
        
        // Both pairs must be non-null and equal. With no previous stub there is no old key, so
        // reuse is impossible.
        boolean canPASReuseOldApiKey = lastUsedApiKey != null
                && lastUsedApiKey.isActive()
                && objectsAreNotNullAndEqual(lastComputedUrlStub, newComputedUrlStub)
                && objectsAreNotNullAndEqual(lastUsedServiceAccountId, newServiceAccountId);
                    
        // An old key that exists but cannot be reused is marked, and this includes an inactive
        // one.
        boolean shouldRevokeOld = lastUsedApiKey != null && !canPASReuseOldApiKey;
        idOfApiKeyToRevoke = shouldRevokeOld ? lastUsedApiKey.getId() : null;

        // Without a service account, no new key is created even when the old key is revoked.
        boolean shouldGenerateNew = newServiceAccountId != null && !canPASReuseOldApiKey;
        if (shouldGenerateNew) {
            generateNewAPIKey(newComputedUrlStub, newServiceAccountId);
        }
    }

    // If the configuration map doesn't contain an api_key entry and the portal currently has an active
    // api key associated with it, generate a new one and add it to the configuration map.
    void putIfMissingAPIKey(Map<String, Object> configuration, String serviceAccountUuid, String urlStub) throws ApiKeyException {
        String apiKeyFromConfig = (String) configuration.get("api_key");

        // If the api key is present, do nothing.
        if (apiKeyFromConfig != null && !apiKeyFromConfig.isBlank()) {
            return;
        }

        // Check for an API key associated with the portal.
        ApiKeyEntity lastUsedApiKey = getApiKeyFromUrlStub(urlStub);
        // Unlike setupForPublish, this creates a key even when serviceAccountUuid is empty,
        // passing a null account id.
        if (lastUsedApiKey != null && lastUsedApiKey.isActive()) {
            LOG.warn("API Key is active, but not present in the Portal configuration, adding.");
            Long serviceAccountId = Strings.isNullOrEmpty(serviceAccountUuid)
                    ? null
                    : getServiceAccountUserId(serviceAccountUuid);
            generateNewAPIKey(urlStub, serviceAccountId);
            configuration.put("api_key", getGeneratedApiKey());
            // This does not set wasSetupCalled, so onPublishFinish revokes the new key on failure
            // only if setupForPublish also ran.
            idOfApiKeyToRevoke = lastUsedApiKey.getId();
        }
    }
    
    private void generateNewAPIKey(String newComputedUrlStub, Long newServiceAccountId) throws ApiKeyException {
        // Create new api key token and entity
        AtomicReference<ApiKeyException> apiKeyException = new AtomicReference<>();
        securityEscalator.runAsAdmin(() -> {
            try {
                String alias = generateAlias(newComputedUrlStub);
                // The token is created before its metadata is persisted. If persisting throws,
                // generatedApiKey holds the new token while generatedApiKeyId keeps its previous
                // value.
                TokenCreateResult createResult = apiKeyService.createToken();
                generatedApiKey = createResult.getToken();
                generatedApiKeyId = apiKeyService.persistTokenMetadata(
                        createResult.getUuid(),
                        alias,
                        newServiceAccountId,
                        ApiKeyOwner.APPIAN_PORTALS,
                        newComputedUrlStub
                );
            } catch (ApiKeyException e) {
                apiKeyException.set(e);
            }
        });
        if (apiKeyException.get() != null) { throw apiKeyException.get(); }
    }
    
    void onPublishFinish() {
        // This is called whether or not the publish succeeded; it revokes only when setup ran and
        // onPublishSuccess was never called.
        if (wasSetupCalled && !wasPublishSuccess) {
            onPublishFailure();
        }
    }

    void onPublishSuccess() {
        // The flag is set before revocation, and a revocation error is only logged, so the publish
        // still counts as successful.
        wasPublishSuccess = true;
        // Revoke old api key token
        securityEscalator.runAsAdmin(() -> {
            if (idOfApiKeyToRevoke != null) {
                try {
                    apiKeyService.revokeToken(idOfApiKeyToRevoke);
                } catch (ApiKeyException e) {
                    LOG.error("Failed to revoke old api key with id {} after publish success", idOfApiKeyToRevoke, e);
                }
            }
        });
    }

    private void onPublishFailure() {
        // Revoke newly generated api key token
        securityEscalator.runAsAdmin(() -> {
            if (generatedApiKeyId != null) {
                try {
                    apiKeyService.revokeToken(generatedApiKeyId);
                } catch (ApiKeyException e) {
                    LOG.error("Failed to revoke newly generated api key with id {} after publish failure", generatedApiKeyId, e);
                }
            }
        });
    }

    /**
     * The key found for the stub is revoked whether or not it is active. A stub with no key, or a
     * lookup error, does nothing.
     */
    void onUnpublishSuccess(String lastComputedUrlStub) {
        securityEscalator.runAsAdmin(() -> {
            ApiKeyEntity lastUsedApiKey = getApiKeyFromUrlStub(lastComputedUrlStub);
            if (lastUsedApiKey != null) {
                try {
                    apiKeyService.revokeToken(lastUsedApiKey.getId());
                } catch (ApiKeyException e) {
                    LOG.error("Failed to revoke the api key with id {} for the unpublished portal", lastUsedApiKey.getId(), e);
                }
            }
        });
    }

    private static String generateAlias(String urlStub) {
        // The timestamp is 14 digits from year to second in the JVM's default time zone, so keys
        // created within the same second for one stub share an alias.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        return String.format("Portal API Key for %s (%s)", urlStub, timestamp);
    }

    /**
     * This resolves the UUID to a user, that user's username to a user ref, and the ref's id to a
     * Long.
     */
    private Long getServiceAccountUserId(String serviceAccountUuid) {
        User serviceAccount = extendedUserService.getUserByUuid(serviceAccountUuid);
        UserRef userRef = userService.getUserRef(serviceAccount.getUsername());
        return (Long) userRef.getId();
    }
    
    /**
     * A null or empty stub returns null without calling the key service. An ApiKeyException is
     * logged at info level and also treated as having no key.
     */
    private ApiKeyEntity getApiKeyFromUrlStub(String urlStub) {
        return securityEscalator.runAsAdmin(() -> {
            try {
                return Strings.isNullOrEmpty(urlStub)
                        ? null
                        : apiKeyService.getToken(ApiKeyOwner.APPIAN_PORTALS, urlStub);
            } catch (ApiKeyException e) {
                LOG.info("The api key associated with portal url stub {} no longer exists", urlStub);
                return null;
            }
        });
    }

    /**
     * A null first argument always gives false, so two nulls never count as equal and block reuse.
     */
    private static boolean objectsAreNotNullAndEqual(Object a, Object b) {
        return a != null && a.equals(b);
    }
}
