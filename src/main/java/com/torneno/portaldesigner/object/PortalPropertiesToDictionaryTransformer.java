/*
 * Configures the generic entity-to-dictionary transformer for portals. It supplies the portal
 * type, the portal icon path, an edit-link builder for portal content, the "portal" label string,
 * and the settings provider. It also supplies a role helper built from all portal roles with the
 * portal admin, editor and viewer roles. The constructor only configures the base class and adds
 * no behavior of its own.
 */
package com.torneno.portaldesigner.object;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.object.transform.DesignObjectEditLinkBuilder;
import com.torneno.object.transform.EntityPropertiesToDictionaryTransformer;
import com.torneno.object.transform.EntityRoleHelper;
import com.torneno.portal.persistence.Portal;
import com.torneno.record.ui.ContentUuidWithType;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.security.acl.Roles;

public class PortalPropertiesToDictionaryTransformer extends EntityPropertiesToDictionaryTransformer {

    public PortalPropertiesToDictionaryTransformer(
            DesignObjectOpaqueUrlBuilder opaqueUrlBuilder,
            SettingsProvider settingsProvider
    ) {
        super(
                Type.PORTAL,
                "/applications/img/obj_portal40px.svg",
                new DesignObjectEditLinkBuilder(ContentUuidWithType.ContentType.PORTAL, opaqueUrlBuilder, settingsProvider),
                "portal",
                new EntityRoleHelper(Portal.ALL_ROLES, Roles.PORTAL_ADMIN, Roles.PORTAL_EDITOR, Roles.PORTAL_VIEWER),
                settingsProvider
        );
    }
}
