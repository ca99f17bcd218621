/*
 * Spring configuration that pulls in nine other configurations and defines three beans for the
 * portal design object: its object type, its security support, and the transformer from portal
 * properties to a dictionary. Spring fills each factory parameter by type from the beans that are
 * registered. The transformer bean defined at the bottom is one of the inputs to portalObjectType,
 * so Spring must create it first.
 */
package com.torneno.portaldesigner;

import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.DependentsChangeLogger;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.navigation.NavigationDesignerSpringConfig;
import com.torneno.object.action.security.RoleKeyToRoleConversionMap;
import com.torneno.object.action.security.SecurityRoleMapTransformer;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.PortalDesignerFunctionsSpringConfig;
import com.torneno.portaldesigner.functions.publish.UnpublishPortalDesignObjectReaction;
import com.torneno.portaldesigner.guidance.PortalDesignGuidanceSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;
import com.torneno.portaldesigner.object.PortalObjectType;
import com.torneno.portaldesigner.object.PortalObjectTypeSecuritySupport;
import com.torneno.portaldesigner.object.PortalPropertiesToDictionaryTransformer;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;
import com.torneno.security.user.SecurityUserSpringConfig;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  // Registering these configurations alongside this one makes their beans available for injection
  // into the factory methods below.
  IxSpringConfig.class,
  NavigationDesignerSpringConfig.class,
  PortalFeatureTogglesSpringConfig.class,
  PortalServiceSpringConfig.class,
  PortalDesignerFunctionsSpringConfig.class,
  PortalDesignerMonitoringSpringConfig.class,
  PortalDesignGuidanceSpringConfig.class,
  SecurityUserSpringConfig.class,
  TypeSpringConfig.class
})
public class PortalDesignerSpringConfig {

  // Spring supplies all nine parameters by type and passes them straight to the constructor. The
  // dictionary transformer comes from the factory method at the end of this class; every other
  // parameter must be a bean from an imported configuration or elsewhere in the context, or
  // startup fails.
  @Bean
  public PortalObjectType portalObjectType(PortalService portalService,
                                           PortalPropertiesToDictionaryTransformer portalPropertiesToDictionaryTransformer,
                                           TypeService typeService,
                                           UserService userService,
                                           PortalAdministrationService portalAdministrationService,
                                           UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction,
                                           PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
                                           FeatureToggleClient featureToggleClient,
                                           DependentsChangeLogger dependentsChangeLogger) {
    return new PortalObjectType(portalService, portalPropertiesToDictionaryTransformer, typeService, userService, portalAdministrationService,
      unpublishPortalDesignObjectReaction, publishingErrorTransformerRegistry, featureToggleClient, dependentsChangeLogger);
  }

  @Bean
  public PortalObjectTypeSecuritySupport portalObjectTypeSecuritySupport(PortalService portalService) {
    // The role map transformer is built here rather than injected, so only this security support
    // instance holds it. It pairs the portal role-key mapping with a one-element type array
    // holding only the portal type.
    SecurityRoleMapTransformer securityRoleMapTransformer =
      new SecurityRoleMapTransformer(RoleKeyToRoleConversionMap.PORTAL_ROLE_KEY_TO_ROLE, new Long[] {CoreTypeLong.PORTAL});

    return new PortalObjectTypeSecuritySupport(
        securityRoleMapTransformer,
        portalService
    );
  }

  // This bean is also what portalObjectType above receives as its dictionary transformer.
  @Bean
  public PortalPropertiesToDictionaryTransformer portalPropertiesToDictionaryTransformer(
      DesignObjectOpaqueUrlBuilder designObjectOpaqueUrlBuilder,
      SettingsProvider settingsProvider) {
    return new PortalPropertiesToDictionaryTransformer(designObjectOpaqueUrlBuilder, settingsProvider);
  }
}
