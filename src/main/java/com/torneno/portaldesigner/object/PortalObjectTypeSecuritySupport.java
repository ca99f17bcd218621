/*
 * Supplies entity security support for portals, inheriting role-map handling from the base class,
 * and reuses PortalObjectType's type ids so both classes agree on the portal type.
 */
package com.torneno.portaldesigner.object;

import com.torneno.object.action.security.AbstractEntityObjectSecuritySupport;
import com.torneno.object.action.security.SecurityRoleMapTransformer;
import com.torneno.portal.persistence.PortalService;

import java.util.Collection;

public class PortalObjectTypeSecuritySupport extends AbstractEntityObjectSecuritySupport {

    public PortalObjectTypeSecuritySupport(
            SecurityRoleMapTransformer roleMapTransformer,
            PortalService portalService) {
        super(roleMapTransformer, portalService);
    }

    public Collection<Long> getTypeIds() {
        return PortalObjectType.TYPE_IDS;
    }
}
