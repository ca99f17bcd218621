/*
 * Spring configuration that builds the portal designer utility scripting functions as beans and
 * registers them in one FunctionSupplier keyed by each function's FN_ID. The supplier bean takes
 * all nine function beans as parameters. The other bean methods build each function from services
 * in the context, some adding helper objects created on the spot. To add a function, give it a
 * bean method and put it both in the supplier's parameter list and in its map.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedGroupService;
import com.torneno.ag.ExtendedUserService;
import com.torneno.ag.util.ImageUtilities;
import com.torneno.common.config.AdminServicesProvider;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.API;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.expr.server.scriptingfunctions.SuggestFunctions;
import com.torneno.expr.server.scriptingfunctions.UserInfoFunctions;
import com.torneno.object.AppianObjectService;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.record.RecordSpringConfig;
import com.torneno.record.RecordTypeLinkBuilder;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.security.auth.AdminSecurityEscalator;
import com.torneno.security.user.service.UserService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  // The bean methods below take their service parameters from the context; these configurations
  // are added to it along with this one.
  AgSpringConfig.class,
  AppianLegacyServicesSpringConfig.class,
  ObjectQuerySpringConfig.class,
  PortalManagerSpringConfig.class,
  RecordSpringConfig.class,
})
public class PortalDesignerUtilFunctionsSpringConfig {

  @Bean
  public FunctionSupplier portalDesignerUtilFunctions(
    SuggestServiceAccountUsers suggestServiceAccountUsers,
    IsPasStatusTransient isPasStatusTransient,
    ValidatePwaIconDimensions validatePwaIconDimensions,
    GetRecordTypesForAccount getRecordTypesForAccount,
    GetServiceAccountDetails getServiceAccountDetails,
    GetPortalPageValidationMap getPortalPageValidationMap,
    GetPortalUrlPrefix getPortalUrlPrefix,
    GetPortalDefaultHost getPortalDefaultHost,
    FilterInvalidInterfaces filterInvalidInterfaces
  ) {
    // Guava's ImmutableMap builder rejects duplicate keys when build() is called, so two functions
    // sharing an FN_ID would make this bean fail at startup.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
      .put(SuggestServiceAccountUsers.FN_ID, suggestServiceAccountUsers)
      .put(IsPasStatusTransient.FN_ID, isPasStatusTransient)
      .put(ValidatePwaIconDimensions.FN_ID, validatePwaIconDimensions)
      .put(GetRecordTypesForAccount.FN_ID, getRecordTypesForAccount)
      .put(GetServiceAccountDetails.FN_ID, getServiceAccountDetails)
      .put(GetPortalPageValidationMap.FN_ID, getPortalPageValidationMap)
      .put(GetPortalUrlPrefix.FN_ID, getPortalUrlPrefix)
      .put(GetPortalDefaultHost.FN_ID, getPortalDefaultHost)
      .put(FilterInvalidInterfaces.FN_ID, filterInvalidInterfaces)
      .build();

    return new FunctionSupplier(functions);
  }

  @Bean
  public SuggestServiceAccountUsers suggestServiceAccountUsers(
    ExtendedGroupService extendedGroupService,
    AppianObjectService appianObjectService
  ) {
    // Each bean gets new SuggestFunctions and AdminSecurityEscalator instances, and
    // API::typedValueToValue as its conversion from typed values to script values.
    return new SuggestServiceAccountUsers(
      extendedGroupService,
      appianObjectService,
      new SuggestFunctions(),
      new AdminSecurityEscalator(),
      API::typedValueToValue
    );
  }

  @Bean
  public IsPasStatusTransient isPasStatusTransient() {
    return new IsPasStatusTransient();
  }

  @Bean
  public ValidatePwaIconDimensions validatePwaIconDimensions(AdminServicesProvider adminServicesProvider) {
    // Only the content service is taken from the AdminServicesProvider; the image helper is a new
    // instance per bean.
    return new ValidatePwaIconDimensions(adminServicesProvider.contentService(), new ImageUtilities());
  }

  @Bean
  public GetRecordTypesForAccount getRecordTypesForAccount(
    RecordTypeDefinitionService recordTypeDefinitionService,
    PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory,
    RecordTypeLinkBuilder recordTypeLinkBuilder,
    ExtendedGroupService extendedGroupService
  ) {
    // The public four-argument constructor fills in SpringSecurityContextHelper::runAs as the way
    // to run the record type query as another account.
    return new GetRecordTypesForAccount(
      recordTypeDefinitionService,
      portableLiteralStorageTypeFactory,
      recordTypeLinkBuilder,
      extendedGroupService
    );
  }

  @Bean
  public GetServiceAccountDetails getServiceAccountDetails(UserService userService, ExtendedUserService extendedUserService) {
    // Passing the constructor reference means each service account lookup creates its own
    // UserInfoFunctions.
    return new GetServiceAccountDetails(userService, extendedUserService, UserInfoFunctions::new);
  }

  @Bean
  public GetPortalPageValidationMap getPortalPageValidationMap() {
    return new GetPortalPageValidationMap();
  }

  // The bean is named after this method, getUrlPrefix, but the supplier bean receives it by
  // parameter type, so the name does not affect registration.
  @Bean
  GetPortalUrlPrefix getUrlPrefix(PortalAdministrationService portalAdministrationService) {
    return new GetPortalUrlPrefix(portalAdministrationService);
  }

  @Bean
  GetPortalDefaultHost getPortalDefaultHost(PortalAdministrationService portalAdministrationService) {
    return new GetPortalDefaultHost(portalAdministrationService);
  }

  @Bean
  FilterInvalidInterfaces filterInvalidInterfaces(LegacyServiceProvider legacyServiceProvider) {
    // The legacy service provider is the only dependency passed to this function.
    return new FilterInvalidInterfaces(legacyServiceProvider);
  }
}
