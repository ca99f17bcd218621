// Stand-in for the platform's portal feature toggles: whether portals are published automatically.
package com.torneno.portal.featuretoggle;

import com.torneno.features.FeatureToggleClient;

public final class PortalFeatureTogglesSpringConfig {
  public static final String AUTO_PUBLISH_TOGGLE = "ae.portals-foundations.auto-publish";

  private PortalFeatureTogglesSpringConfig() {
  }

  public static boolean isPortalsEnabledForAutoPublish(FeatureToggleClient featureToggleClient) {
    return featureToggleClient.isFeatureEnabled(AUTO_PUBLISH_TOGGLE);
  }
}
