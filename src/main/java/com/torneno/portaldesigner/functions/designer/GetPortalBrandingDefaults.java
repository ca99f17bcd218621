/*
 * Expression function that returns the default portal branding as a dictionary of ten string
 * entries: accent, header and sidebar colors, the header render style, UUIDs of the system
 * favicon, PWA icon and logo content, and the logo alt text. It ignores its arguments and context,
 * so every call returns the same values.
 */
package com.torneno.portaldesigner.functions.designer;

import com.torneno.core.ContentCustomBrandingConstants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

public class GetPortalBrandingDefaults extends Function {
    public static final String FN_NAME = "prtl_designer_getPortalBrandingDefaults";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

        // Colors are fixed hex strings written here, while the header render style is taken from
        // ContentCustomBrandingConstants so it follows that shared default; the three UUID entries
        // name system content items rather than portal-specific ones.
        return new FluentImmutableDictionary()
            .put("accentColor", Type.STRING.valueOf("#2322F0"))
            .put("headerBarColor", Type.STRING.valueOf("#0F203A"))
            .put("headerSelectedTabHighlightColor", Type.STRING.valueOf("#3FA7CE"))
            .put("sidebarColor", Type.STRING.valueOf("#2A3445"))
            .put("sidebarSelectedTabHighlightColor", Type.STRING.valueOf("#546686"))
            .put("headerRenderStyle", Type.STRING.valueOf(ContentCustomBrandingConstants.DEFAULT_PRIMARY_NAV_LAYOUT_TYPE))
            .put("faviconUuid", Type.STRING.valueOf("SYSTEM_CONTENT_SITES_DEFAULT_FAVICON"))
            .put("pwaIconUuid", Type.STRING.valueOf("SYSTEM_CONTENT_DEFAULT_PWA_ICON"))
            .put("logoUuid", Type.STRING.valueOf("SYSTEM_CONTENT_SITES_DEFAULT_LOGO"))
            .put("logoAltText", Type.STRING.valueOf("Logo"))
            .toValue();
    }
}
