/*
 * Registers the portal design guidance beans with Spring: a persister, several calculators that
 * each check one kind of problem in a portal, two tree visitor providers, and a composite
 * calculator that gathers the precedent-based checks. Each bean method only calls a constructor,
 * and Spring supplies the arguments from the context, including beans from the three imported
 * configurations. No bean method here takes a bean built by another method in this class, so the
 * order of the methods does not matter.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.expr.portable.environment.EvolutionMetadataProviders;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.designguidance.evaluation.DesignGuidanceEvaluationSpringConfig;
import com.torneno.designguidance.evaluation.DesignGuidanceEvaluator;
import com.torneno.designguidance.expression.visitors.DesignGuidanceTreeVisitorProvider;
import com.torneno.designguidance.persistence.DesignGuidanceObjectInfoHelperService;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceHelper;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceSpringConfig;
import com.torneno.designguidance.services.DesignGuidanceService;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.object.AppianObjectService;
import com.torneno.portal.persistence.PortalInterfaceAndPrecedentsFromIAFetcher;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.PortalsConfiguration;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.external.config.DataStoreConfigRepository;

import java.util.List;

import javax.inject.Provider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // Importing these configurations puts their beans, such as the evaluator and the persistence
    // helpers taken by the persister, into the context so they can be injected below.
    DesignGuidanceEvaluationSpringConfig.class,
    DesignGuidancePersistenceSpringConfig.class,
    EngFeatureTogglesSpringConfig.class
})
public class PortalDesignGuidanceSpringConfig {
  // Package-private bean method, which Spring registers just as it does public ones; it wires the
  // portal persister with the guidance service, persistence helpers, evaluator, object info helper
  // and feature toggle client.
  @Bean
  DesignGuidancePortalPersister portalDesignGuidancePersister(
      DesignGuidanceService designGuidanceService,
      DesignGuidancePersistenceHelper designGuidancePersistenceHelper,
      DesignGuidanceEvaluator designGuidanceEvaluator,
      DesignGuidanceObjectInfoHelperService designGuidanceObjectInfoHelperService,
      FeatureToggleClient featureToggleClient) {
    return new DesignGuidancePortalPersister(
        designGuidanceService,
        designGuidancePersistenceHelper,
        designGuidanceEvaluator,
        designGuidanceObjectInfoHelperService,
        featureToggleClient);
  }

  @Bean
  public PortalDataStoreGuidanceCalculator portalDataStoreGuidanceCalculator(DesignObjectSearchService designObjectSearchService,
      DataStoreConfigRepository dataStoreConfigRepository, ConnectedSystemService connectedSystemService,
      ServiceContextProvider serviceContextProvider, FeatureToggleClient featureToggleClient, AppianObjectService appianObjectService,
      ExtendedDataTypeProvider extendedDataTypeProvider) {

    // The seven arguments go to the constructor in its declared order, and since each has a
    // distinct type, putting two in the wrong order would fail to compile instead of wiring the
    // wrong service.
    return new PortalDataStoreGuidanceCalculator(
        designObjectSearchService,
        dataStoreConfigRepository,
        connectedSystemService,
        serviceContextProvider,
        featureToggleClient,
        appianObjectService,
        extendedDataTypeProvider
    );
  }

  @Bean
  public PortalPermissionsDesignGuidanceCalculator portalPermissionsDesignGuidanceCalculator(
      ExtendedUserService extendedUserService, ServiceContextProvider serviceContextProvider) {
    return new PortalPermissionsDesignGuidanceCalculator(extendedUserService, serviceContextProvider);
  }

  @Bean
  public PortalUrlObfuscationGuidanceCalculator portalUrlObfuscationGuidanceCalculator(
      DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration, PortalsConfiguration portalsConfiguration) {
    return new PortalUrlObfuscationGuidanceCalculator(deploymentEnvironmentConfiguration, portalsConfiguration);
  }

  @Bean
  public EmptyPublishedPortalDesignGuidanceCalculator emptyPublishedPortalDesignGuidanceCalculator() {
    return new EmptyPublishedPortalDesignGuidanceCalculator();
  }

  @Bean
  public PortalRecaptchaDesignGuidanceCalculator portalRecaptchaDesignGuidanceCalculator(
      ServiceContextProvider serviceContextProvider,
      LegacyServiceProvider legacyServiceProvider,
      RuleRepository ruleRepository
  ) {
    // The rule repository is passed as two method references, one looking rules up by UUID and one
    // by id, so the calculator is given only those two lookups and not the whole repository.
    return new PortalRecaptchaDesignGuidanceCalculator(
        serviceContextProvider,
        legacyServiceProvider,
        ruleRepository::getRuleByUuid,
        ruleRepository::getRuleById
    );
  }

  @Bean
  public PortalInvalidFunctionDesignGuidanceCalculator portalInvalidFunctionDesignGuidanceCalculator(
      RuleRepository ruleRepository,
      Provider<List<FunctionRepository>> functionRepositoriesProvider,
      LegacyServiceProvider legacyServiceProvider,
      ServiceContextProvider serviceContextProvider,
      Provider<EvolutionMetadataProviders> evolutionMetadataProviders
  ) {
    // The function repositories and evolution metadata arrive as javax.inject Providers, so the
    // calculator obtains them when it calls get() and not when this bean is built.
    return new PortalInvalidFunctionDesignGuidanceCalculator(
        ruleRepository,
        functionRepositoriesProvider,
        legacyServiceProvider,
        serviceContextProvider,
        evolutionMetadataProviders
    );
  }

  // Package-private like the persister bean; this calculator needs only the rule repository.
  @Bean
  PortalPageRuleInputsDesignGuidanceCalculator portalPageRuleInputsDesignGuidanceCalculator(RuleRepository ruleRepository) {
    return new PortalPageRuleInputsDesignGuidanceCalculator(ruleRepository);
  }

  @Bean
  public PortalPluginDesignGuidanceCalculator portalPluginDesignGuidanceCalculator(
      AppianObjectService appianObjectService,
      TypeService typeService,
      FeatureToggleClient featureToggleClient,
      PublicPortalConfiguration publicPortalConfiguration,
      ServiceContextProvider serviceContextProvider
  ) {
    return new PortalPluginDesignGuidanceCalculator(
        appianObjectService,
        typeService,
        featureToggleClient,
        publicPortalConfiguration,
        serviceContextProvider
    );
  }

  /**
   * @return provider for {@link InvalidLiteralPortalReferenceTreeVisitor}
   */
  @Bean
  public DesignGuidanceTreeVisitorProvider invalidLiteralPortalReferenceTreeVisitor() {
    // Returns a factory, not a visitor: each call with a tree context builds a new visitor, so no
    // visitor instance is shared between evaluations.
    return treeContext -> new InvalidLiteralPortalReferenceTreeVisitor(treeContext);
  }

  // Spring injects every bean of type PortalPrecedentBasedDesignGuidanceCalculator in the context
  // as this list, so another such calculator joins the composite just by being declared as a bean.
  @Bean
  public CompositePortalPrecedentBasedDesignGuidanceCalculator compositePortalPrecedentDesignGuidanceCalculator(
      List<PortalPrecedentBasedDesignGuidanceCalculator> portalPrecedentBasedDesignGuidanceCalculators,
      PortalInterfaceAndPrecedentsFromIAFetcher portalInterfaceAndPrecedentsFromIAFetcher
  ) {
    return new CompositePortalPrecedentBasedDesignGuidanceCalculator(
        portalPrecedentBasedDesignGuidanceCalculators,
        portalInterfaceAndPrecedentsFromIAFetcher
    );
  }

  /**
   * @return provider for {@link InvalidLiteralPortalPageReferenceTreeVisitor}
   */
  @Bean
  public DesignGuidanceTreeVisitorProvider invalidLiteralPortalPageReferenceTreeVisitor(FeatureToggleClient featureToggleClient) {
    // Same factory pattern as the portal reference visitor above, building one page reference
    // visitor for each tree context.
    return treeContext -> new InvalidLiteralPortalPageReferenceTreeVisitor(treeContext);
  }
}
