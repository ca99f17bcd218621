/*
 * Spring configuration that creates the portal designer's expression functions and collects four
 * of them into one FunctionSupplier, each keyed by its own FN_ID. Spring resolves every factory
 * method's parameters from this context and the imported publish, util, portal persistence and
 * portal manager configurations. The supplier receives the function beans defined here, so a
 * function only becomes callable through it once it is added to the map as well as declared as a
 * bean. GetBrandingMap is built as an ordinary injectable bean and is not placed in the supplier.
 */
package com.torneno.portaldesigner.functions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.functions.db.DoesPortalExist;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;
import com.torneno.portaldesigner.functions.designer.GetPortalBrandingDefaults;
import com.torneno.portaldesigner.functions.publish.PortalDesignerPublishSpringConfig;
import com.torneno.portaldesigner.functions.util.GetPortalDomainListFunction;
import com.torneno.portaldesigner.functions.util.GetPortalHostnameForPublish;
import com.torneno.portaldesigner.functions.util.PortalDesignerUtilFunctionsSpringConfig;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({PortalDesignerPublishSpringConfig.class, PortalDesignerUtilFunctionsSpringConfig.class, PortalServiceSpringConfig.class, PortalManagerSpringConfig.class})
public class PortalDesignerFunctionsSpringConfig {

  @Bean
  public FunctionSupplier portalDesignerFunctions(DoesPortalExist doesPortalExist,
                                                  GetPortalBrandingDefaults getPortalBrandingDefaults,
                                                  GetPortalDomainListFunction getPortalDomainList,
                                                  GetPortalHostnameForPublish getPortalHostnameForPublish) {
    // ImmutableMap's build() throws IllegalArgumentException on a duplicate key, so two functions
    // with equal Ids would stop the context from starting instead of one silently replacing the
    // other.
    final ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(DoesPortalExist.FN_ID, doesPortalExist)
        .put(GetPortalBrandingDefaults.FN_ID, getPortalBrandingDefaults)
        .put(GetPortalDomainListFunction.FN_ID, getPortalDomainList)
        .put(GetPortalHostnameForPublish.FN_ID, getPortalHostnameForPublish)
        .build();
    return new FunctionSupplier(functions);
  }

  // The PortalService bean is held by the function and queried on every evaluation.
  @Bean
  public DoesPortalExist doesPortalExist(PortalService portalService) {
    return new DoesPortalExist(portalService);
  }

  @Bean
  public GetPortalBrandingDefaults getPortalBrandingDefaults() {
    return new GetPortalBrandingDefaults();
  }

  // The provider is passed in, not a ServiceContext, because GetBranding fetches the context on
  // each call rather than once at startup.
  @Bean
  public GetBrandingMap getBrandingMap(ServiceContextProvider serviceContextProvider) {
    return new GetBrandingMap(serviceContextProvider);
  }

  @Bean
  public GetPortalDomainListFunction getPortalDomainList(PortalAdministrationService portalAdministrationService) {
    return new GetPortalDomainListFunction(portalAdministrationService);
  }

  @Bean
  public GetPortalHostnameForPublish getPortalHostnameForPublish(PublicPortalConfiguration publicPortalConfiguration) {
    return new GetPortalHostnameForPublish(publicPortalConfiguration);
  }
}
