/*
 * Holds the four services and builds a new PortalApiKeyManager on each get(). Every caller
 * therefore starts with unset flags and key ids instead of sharing a manager whose state is never
 * reset.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ag.ExtendedUserService;
import com.torneno.apikey.config.ApiKeyService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.user.service.UserService;

public class PortalApiKeyManagerSupplier {
    private final UserService userService;
    private final ExtendedUserService extendedUserService;
    private final ApiKeyService apiKeyService;
    private final SecurityEscalator securityEscalator;

    public PortalApiKeyManagerSupplier(UserService userService, ExtendedUserService extendedUserService, ApiKeyService apiKeyService, SecurityEscalator securityEscalator) {
        this.extendedUserService = extendedUserService;
        this.userService = userService;
        this.apiKeyService = apiKeyService;
        this.securityEscalator = securityEscalator;
    }
    
    public PortalApiKeyManager get() {
        return new PortalApiKeyManager(userService, extendedUserService, apiKeyService, securityEscalator);
    }
}
