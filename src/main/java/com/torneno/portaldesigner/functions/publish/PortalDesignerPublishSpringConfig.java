/*
 * Wires the portal publishing components into a Spring context: the imported configurations supply
 * shared services, and each @Bean method builds one component from beans that Spring injects by
 * parameter type. Spring derives creation order from these dependencies, not from method order.
 * One I18NSettingsHelper instance feeds the two admin-console functions and the publishing
 * manager. Every PortalPlatformIdRetriever bean is gathered into a manager that the export data
 * generator uses. The publishing manager is injected into the publish reaction, and the three
 * expression functions are exposed together through one FunctionSupplier keyed by their function
 * ids.
 */
package com.torneno.portaldesigner.functions.publish;

import com.appian.uri.UriTemplateProvider;
import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.apikey.ApiKeyServiceProviderSpringConfig;
import com.torneno.apikey.ApiKeySpringConfig;
import com.torneno.apikey.config.ApiKeyService;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.i18n.LocaleConfig;
import com.torneno.common.i18n.TimeZoneInfoProvider;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceSpringConfig;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.expr.server.scriptingfunctions.InternationalizationSettings;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.portal.fn.ServerEnabledLocaleProvider;
import com.torneno.portal.manager.PortalPublishingMessageSender;
import com.torneno.portal.persistence.PortalInterfaceAndPrecedentsFromIAFetcher;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.portaldesigner.error.PublishingErrorSpringConfig;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.validation.PortalDesignerPublishValidationSpringConfig;
import com.torneno.portaldesigner.functions.publish.validation.PortalValidator;
import com.torneno.portaldesigner.manager.PortalPublishingManagerSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalPrometheusMetrics;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;
import com.torneno.portals.PortalsConfigurationSpringConfig;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.publicportal.PublicPortalSharedSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.user.SecurityUserSpringConfig;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.PortalsConfiguration;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.uritemplates.UriTemplateSpringConfiguration;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations must provide every parameter type below that this class does not
 * build itself, such as PortalService, UserService and FeatureToggleClient; if one is absent,
 * context startup fails. ServerEnabledLocaleProvider is registered as a bean by the same import,
 * and portalPublishingManager receives it from there.
 */
@Configuration
@Import({AgSpringConfig.class, ApiKeyServiceProviderSpringConfig.class, ApiKeySpringConfig.class,
    AppianSharedSpringConfig.class, ConnectedSystemServiceSpringConfig.class, EncryptionSpringConfig.class,
    EngFeatureTogglesSpringConfig.class, PortalDesignerMonitoringSpringConfig.class,
    PortalPublishingManagerSpringConfig.class, PortalDesignerPublishValidationSpringConfig.class,
    PortalDesignerSearchServerSpringConfig.class, PortalServiceSpringConfig.class,
    PortalsConfigurationSpringConfig.class, PublicPortalSharedSpringConfig.class,
    PublishingErrorSpringConfig.class,
    SecurityUserSpringConfig.class, UriTemplateSpringConfiguration.class,
    ServerEnabledLocaleProvider.class})
public class PortalDesignerPublishSpringConfig {

    // Gathers the expression functions into the supplier that the expression layer resolves them
    // from; a new function needs its own bean and an entry here.
    @Bean
    public FunctionSupplier portalDesignerPublishFunctions(
        GetI18NSettingsFromAdminConsole getI18NSettingsFromAdminConsole,
        GetLogsUrl getLogsUrl,
        GetPortalInfoFromAdminService getPortalInfoFromAdminService
    ) {
        // ImmutableMap.Builder.build throws IllegalArgumentException when two entries share a key,
        // so two functions with the same FN_ID make startup fail instead of one silently replacing
        // the other.
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
            .put(GetI18NSettingsFromAdminConsole.FN_ID, getI18NSettingsFromAdminConsole)
            .put(GetLogsUrl.FN_ID, getLogsUrl)
            .put(GetPortalInfoFromAdminService.FN_ID, getPortalInfoFromAdminService)
            .build();
        return new FunctionSupplier(functions);
    }

    // Receives the same singleton I18NSettingsHelper as getI18NSettingsFromAdminConsole and
    // portalPublishingManager, so all three read i18n settings the same way; the timeout helper
    // comes from publishTimeoutHelper below.
    @Bean
    public GetPortalInfoFromAdminService getPortalInfoFromAdminService(
        PortalAdministrationService portalAdministrationService,
        I18NSettingsHelper i18NSettingsHelper,
        PublishTimeoutHelper publishTimeoutHelper
    ) {
        return new GetPortalInfoFromAdminService(portalAdministrationService, i18NSettingsHelper,
            publishTimeoutHelper);
    }

    @Bean
    public GetI18NSettingsFromAdminConsole getI18NSettingsFromAdminConsole(
        I18NSettingsHelper i18NSettingsHelper
    ) {
        return new GetI18NSettingsFromAdminConsole(i18NSettingsHelper);
    }

    // Only the recaptcha provider, export data generator, API key supplier, I18N helper and
    // primary key retriever are built in this class; the rest come from the imports. The
    // List<PortalValidator> parameter receives every PortalValidator bean in the context, so
    // validators are added by declaring beans, not by editing this method.
    @Bean
    public PortalPublishingManager portalPublishingManager(
        LegacyServiceProvider legacyServiceProvider,
        PortalAdministrationService portalAdministrationService,
        PortalsConfiguration portalsConfiguration, PortalService portalService,
        PortalExportDataGenerator portalExportDataGenerator,
        UserService userService,
        PortalApiKeyManagerSupplier portalApiKeyManagerSupplier,
        List<PortalValidator> validators,
        ConnectedSystemRecaptchaConfigurationProvider recaptchaProvider,
        PublicPortalConfiguration publicPortalConfiguration,
        FeatureToggleConfiguration featureToggleConfiguration,
        I18NSettingsHelper i18NSettingsHelper,
        PortalPrometheusMetrics portalPrometheusMetrics,
        ExtendedUserService extendedUserService,
        FeatureToggleClient featureToggleClient,
        PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
        SecurityEscalator securityEscalator,
        PrimaryKeyIdentifierRetriever primaryKeyIdentifierRetriever,
        ServerEnabledLocaleProvider serverEnabledLocaleProvider,
        EmbeddedInterfaceConfiguration embeddedInterfaceConfiguration
    ) {
        return new PortalPublishingManager(legacyServiceProvider, portalAdministrationService,
            portalsConfiguration, portalService, portalExportDataGenerator,
            userService, portalApiKeyManagerSupplier,
            validators, recaptchaProvider, publicPortalConfiguration,
            featureToggleConfiguration, i18NSettingsHelper, portalPrometheusMetrics,
            extendedUserService, featureToggleClient, publishingErrorTransformerRegistry,
            securityEscalator, primaryKeyIdentifierRetriever, serverEnabledLocaleProvider,
            embeddedInterfaceConfiguration);
    }

    // Takes the publishing manager bean built above, so Spring creates the manager before this
    // reaction and both share one instance.
    @Bean
    public PublishPortalDesignObjectReaction publishPortalDesignObjectReaction(
        PortalService portalService,
        PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
        PortalPublishingMessageSender portalPublishingMessageSender,
        SecurityContextProvider securityContextProvider,
        FeatureToggleClient featureToggleClient,
        PortalPublishingManager portalPublishingManager) {
        return new PublishPortalDesignObjectReaction(portalService, publishingErrorTransformerRegistry,
            portalPublishingMessageSender, securityContextProvider, featureToggleClient,
            portalPublishingManager);
    }

    // Needs the platform id retriever manager and the affected-portals search service, so it is
    // created only after every PortalPlatformIdRetriever bean exists.
    @Bean
    public PortalExportDataGenerator portalExportDataGenerator(
        DesignObjectSearchService designObjectSearchService,
        ExtendedDataTypeProvider extendedDataTypeProvider,
        AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade,
        ServiceContextProvider serviceContextProvider,
        SecurityEscalator securityEscalator,
        AffectedPortalsSearchService affectedPortalsSearchService,
        PortalPlatformIdRetrieverManager portalPlatformIdRetrieverManager,
        FeatureToggleClient featureToggleClient,
        PublicPortalConfiguration publicPortalConfiguration) {
        return new PortalExportDataGenerator(designObjectSearchService, extendedDataTypeProvider,
            appianObjectServiceSelectionFacade, serviceContextProvider, securityEscalator,
            affectedPortalsSearchService, portalPlatformIdRetrieverManager, featureToggleClient,
            publicPortalConfiguration);
    }

    // Looks up platform ids for record types through the record type definition service.
    @Bean
    public RecordTypePlatformIdRetriever recordTypePlatformIdRetriever(
        RecordTypeDefinitionService recordTypeDefinitionService
    ) {
        return new RecordTypePlatformIdRetriever(recordTypeDefinitionService);
    }

    // Spring fills this list with every bean assignable to PortalPlatformIdRetriever, so a new
    // kind of retriever is picked up just by declaring it as a bean.
    @Bean
    public PortalPlatformIdRetrieverManager portalPlatformIdRetrieverManager(
        List<PortalPlatformIdRetriever> platformIdRetrievers
    ) {
        return new PortalPlatformIdRetrieverManager(platformIdRetrievers);
    }

    // Declared as the PrimaryKeyIdentifierRetriever interface, so injection points ask for that
    // type and receive the record-type implementation; changing the implementation needs only this
    // method.
    @Bean
    public PrimaryKeyIdentifierRetriever primaryKeyIdentifierRetriever(RecordTypeGetter recordTypeGetter) {
        return new RecordTypePrimaryKeyIdentifierRetriever(recordTypeGetter);
    }

    // One supplier instance is shared by portalPublishingManager and
    // unpublishPortalDesignObjectReaction, so both reach API keys through the same user and
    // escalation services.
    @Bean
    public PortalApiKeyManagerSupplier portalApiKeyManagerSupplier(
        UserService userService,
        ExtendedUserService extendedUserService,
        ApiKeyService apiKeyService,
        SecurityEscalator securityEscalator) {
        return new PortalApiKeyManagerSupplier(userService, extendedUserService, apiKeyService, securityEscalator);
    }

    // Unlike the publish reaction, this reaction does not receive the publishing manager; it works
    // through the administration service, portal service and API key supplier directly.
    @Bean
    public UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction(
        PortalAdministrationService portalAdministrationService,
        PortalService portalService,
        UserService userService,
        PortalApiKeyManagerSupplier portalApiKeyManagerSupplier,
        PortalPrometheusMetrics portalPrometheusMetrics,
        PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
        SecurityContextProvider securityContextProvider) {
        return new UnpublishPortalDesignObjectReaction(portalAdministrationService, portalService,
            userService, portalApiKeyManagerSupplier, portalPrometheusMetrics,
            publishingErrorTransformerRegistry, securityContextProvider);
    }

    // Package-private is enough here: Spring still registers the bean, and it is injected only
    // into portalPublishingManager as recaptchaProvider.
    @Bean
    ConnectedSystemRecaptchaConfigurationProvider connectedSystemRecaptchaConfigurationProvider(
        ConnectedSystemService connectedSystemService,
        InternalEncryptionService internalEncryptionService,
        ConnectedSystemDataMapper connectedSystemDataMapper) {
            return new ConnectedSystemRecaptchaConfigurationProvider(connectedSystemService,
                internalEncryptionService,
                connectedSystemDataMapper);
    }

    // Builds the logs URL from URI templates supplied by the imported
    // UriTemplateSpringConfiguration.
    @Bean
    GetLogsUrl getLogsUrl(UriTemplateProvider uriTemplateProvider) {
        return new GetLogsUrl(uriTemplateProvider);
    }


    // The bean is named portalI18NSettingsHelper after this method, while the parameters elsewhere
    // are named i18NSettingsHelper. Injection works by type while this is the only
    // I18NSettingsHelper bean; if a second one is added, Spring falls back to matching parameter
    // names, and these would not match.
    @Bean
    public I18NSettingsHelper portalI18NSettingsHelper(
        GlobalizationService globalizationService,
        UserProfileService userProfileService,
        LocaleConfig localeConfig,
        ServiceContextProvider serviceContextProvider,
        TimeZoneInfoProvider timeZoneInfoProvider
    ) {
        // Passes the InternationalizationSettings constructor as a factory rather than a built
        // instance, so the helper decides when settings objects are created.
        return new I18NSettingsHelper(
            globalizationService,
            userProfileService,
            localeConfig,
            serviceContextProvider,
            timeZoneInfoProvider,
            InternationalizationSettings::new
        );
    }

    // Needs only the portal service, which it uses to clear a portal's most recent error.
    @Bean
    public ClearMostRecentErrorReaction clearMostRecentErrorReaction(
        PortalService portalService
    ) {
        return new ClearMostRecentErrorReaction(portalService);
    }

    // Takes no dependencies, so it can be created at any point in context startup.
    @Bean
    public PublishTimeoutHelper publishTimeoutHelper() {
        return new PublishTimeoutHelper();
    }

    // Resolves platform ids for connected systems through the connected system service.
    @Bean
    public ConnectedSystemPlatformIdRetriever connectedSystemPlatformIdRetriever(
        ConnectedSystemService connectedSystemService
    ) {
        return new ConnectedSystemPlatformIdRetriever(connectedSystemService);
    }

    // Exposes the implementation under its interface type, so consumers depend only on
    // PortalInterfaceAndPrecedentsFromIAFetcher.
    @Bean
    public PortalInterfaceAndPrecedentsFromIAFetcher portalInterfaceAndPrecedentsFromIAFetcher(
        DesignObjectSearchService designObjectSearchService) {
        return new PortalInterfaceAndPrecedentsFromIAFetcherImpl(designObjectSearchService);
    }
}
