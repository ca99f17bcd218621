/*
 * Publishes a portal design to the portal administration service (PAS) and records the result in
 * the portal's publish info. publishPortal times the whole run, and publishPortalInternal prepares
 * everything PAS needs in a fixed order: hostname check, publish info lookup, branding assets,
 * precedent export data, API key setup, validators, then a configuration map. publishToPas then
 * creates or updates the remote portal and writes the returned id and URL back to the database.
 * When the "publish-with-errors" toggle is on, a failure after the publish info is found publishes
 * an empty "fail whale" portal through setupAndPublishPortalFailWhale instead. The outcome comes
 * back as a Value map rather than an exception, and metrics are logged only when a source key is
 * given.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ag.ExtendedUserService;
import com.torneno.apikey.exceptions.ApiKeyException;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.portal.fn.ServerEnabledLocaleProvider;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStatus;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult;
import com.torneno.portaldesigner.functions.publish.validation.PortalValidator;
import com.torneno.portaldesigner.monitoring.PortalPrometheusMetrics;
import com.torneno.portaldesigner.object.PortalDtoConverters;
import com.torneno.portaldesigner.util.PortalUtils;
import com.torneno.publicportal.PublicPortalConfiguration;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.audit.AuditInfo;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.user.service.UserService;
import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.PortalsConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.value.NavigationConfiguration;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.refs.UserRef;
import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is a final collaborator set once in the constructor, plus one Gson parser.
 * Per-publish data such as the API key manager, export data and computed URL stub travels between
 * methods as parameters rather than through fields.
 */
public class PortalPublishingManager {
    private static final Logger LOG = LoggerFactory.getLogger(PortalPublishingManager.class);
    /**
     * Key of the success map that publishToPas returns; it maps to Value.TRUE.
     */
    static final String SUCCESS = "success";
    /**
     * Key of the success map that holds the converted publish info DTO.
     */
    static final String PORTAL_PUBLISH_INFO = "portalPublishInfo";
    /**
     * Key read from the parsed PAS response in updatePublishInfo; its value becomes the stored
     * last full URL.
     */
    static final String GENERATED_URL = "url";
    /**
     * Key read from the parsed PAS response in updatePublishInfo; its value becomes the stored
     * serverless webapp uuid, which later decides whether a publish creates a new portal or
     * updates this one.
     */
    static final String GENERATED_PORTAL_ID = "portal_id";
    /**
     * Logged when onPublishFinish throws in the finally block of publishPortalInternal; the
     * failure is only logged, so it does not replace the publish result.
     */
    static final String LOG_MESSAGE_FOR_APIKEY_CLEANUP_FAILURE = "Could not perform API-key-related cleanup after trying to publish a portal";
    /**
     * Format string whose %d receives the target tag that could not be applied in
     * updatePortalPublishInfoTargetTag.
     */
    static final String LOG_MESSAGE_FOR_UPDATE_PORTAL_INFO_FAILURE = "Could not update applied_tag %d";
    /**
     * The service-account metric in publishPortalInternal is logged only when the source key
     * equals this value exactly; other source keys skip it.
     */
    static final String MANUAL_PUBLISH_SOURCE_KEY_FOR_METRICS = "portalDesigner";
    /**
     * When the target tag passed in equals -1, updatePortalPublishInfoTargetTag copies the stored
     * target tag into the applied tag instead of comparing the two.
     */
    static final long SENTINEL_VALUE_INDICATING_TO_COPY_TARGET_TAG_INTO_APPLIED_TAG = -1L;

    private final LegacyServiceProvider legacyServiceProvider;
    private final PortalAdministrationService portalAdministrationService;
    private final PortalsConfiguration portalsConfiguration;
    private final PortalService portalService;
    private final PortalExportDataGenerator portalExportDataGenerator;
    private final UserService userService;
    private final PortalApiKeyManagerSupplier portalApiKeyManagerSupplier;
    /**
     * Parses the JSON string returned by PAS create or update calls into a Map, so
     * updatePublishInfo can read the generated portal id and URL.
     */
    private final Gson gson = new Gson();
    /**
     * Validators run in list order in publishPortalInternal, and the first invalid result stops
     * publishing, so the order here decides which error a user sees when several checks fail.
     */
    private final List<PortalValidator> validators;
    private final ConnectedSystemRecaptchaConfigurationProvider recaptchaProvider;
    private final PublicPortalConfiguration publicPortalConfiguration;
    private final FeatureToggleConfiguration featureToggleConfiguration;
    private final I18NSettingsHelper i18NSettingsHelper;
    private final PortalPrometheusMetrics prometheusMetrics;
    private final ExtendedUserService extendedUserService;
    private final FeatureToggleClient featureToggleClient;
    private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;
    private final SecurityEscalator securityEscalator;
    private final PrimaryKeyIdentifierRetriever primaryKeyIdentifierRetriever;
    private final ServerEnabledLocaleProvider serverEnabledLocaleProvider;
    private final EmbeddedInterfaceConfiguration embeddedInterfaceConfiguration;

    /**
     * Only stores the collaborators. The validator list is kept as the reference given, so its
     * order at construction is the order in which validators run.
     */
    public PortalPublishingManager(
            LegacyServiceProvider legacyServiceProvider,
            PortalAdministrationService portalAdministrationService,
            PortalsConfiguration portalsConfiguration,
            PortalService portalService,
            PortalExportDataGenerator portalExportDataGenerator,
            UserService userService,
            PortalApiKeyManagerSupplier portalApiKeyManagerSupplier,
            List<PortalValidator> validators,
            ConnectedSystemRecaptchaConfigurationProvider recaptchaProvider,
            PublicPortalConfiguration publicPortalConfiguration,
            FeatureToggleConfiguration featureToggleConfiguration,
            I18NSettingsHelper i18NSettingsHelper,
            PortalPrometheusMetrics prometheusMetrics,
            ExtendedUserService extendedUserService,
            FeatureToggleClient featureToggleClient,
            PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
            SecurityEscalator securityEscalator,
            PrimaryKeyIdentifierRetriever primaryKeyIdentifierRetriever,
            ServerEnabledLocaleProvider serverEnabledLocaleProvider,
            EmbeddedInterfaceConfiguration embeddedInterfaceConfiguration
    ) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.portalAdministrationService = portalAdministrationService;
        this.portalsConfiguration = portalsConfiguration;
        this.portalService = portalService;
        this.portalExportDataGenerator = portalExportDataGenerator;
        this.userService = userService;
        this.portalApiKeyManagerSupplier = portalApiKeyManagerSupplier;
        this.validators = validators;
        this.recaptchaProvider = recaptchaProvider;
        this.publicPortalConfiguration = publicPortalConfiguration;
        this.featureToggleConfiguration = featureToggleConfiguration;
        this.i18NSettingsHelper = i18NSettingsHelper;
        this.prometheusMetrics = prometheusMetrics;
        this.extendedUserService = extendedUserService;
        this.featureToggleClient = featureToggleClient;
        this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
        this.securityEscalator = securityEscalator;
        this.primaryKeyIdentifierRetriever = primaryKeyIdentifierRetriever;
        this.serverEnabledLocaleProvider = serverEnabledLocaleProvider;
        this.embeddedInterfaceConfiguration = embeddedInterfaceConfiguration;
    }

    /**
     * Publishes a portal and records the overall and non-PAS publish durations.
     *
     * The sourceKeyForMetrics distinguishes where the publish was started from in the metrics.
     */
    public Value publishPortal(PortalDto portalDto, ImmutableDictionary branding, Locale locale,
                               Optional<String> sourceKeyForMetrics, boolean forAutopublish, Long targetTag,
                               Optional<PublishObserver> publishObserver, String usernameForAuditLog,
                               TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason) {
        // The span stays open for the entire publish, including PAS time. Try-with-resources
        // closes it even when publishPortalInternal throws.
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PublishPortalDesignObjectReaction")) {
            // Out-parameter filled by the inner timing around publishToPas. If the publish returns
            // before reaching PAS, it stays 0, so the non-PAS duration then equals the whole
            // duration.
            AtomicLong pasCallDurationInMillis = new AtomicLong();
            // Out-parameter that measureElapsedMillisAndReturnValue fills with the total elapsed
            // time of publishPortalInternal.
            AtomicLong entirePublishDurationInMillis = new AtomicLong();
            // An absent observer is replaced by a no-op lambda, so publishPortalInternal can call
            // onPrecedentsComputed without checking for presence.
            final Value result = prometheusMetrics.measureElapsedMillisAndReturnValue(
                    entirePublishDurationInMillis, () -> publishPortalInternal(
                            portalDto, branding, locale, sourceKeyForMetrics, pasCallDurationInMillis,
                            forAutopublish, targetTag, publishObserver.orElse((uuid, precedents) -> {
                                // no-op observer
                            }), usernameForAuditLog, affectedPrecedentTypedUuid, publishReason
                    )
            );
            // Converts milliseconds to seconds for the histogram; for example, a total of 2500 ms
            // is observed as 2.5.
            prometheusMetrics.getPublishReactionDurationInSecondsHistogram()
                    .observe((double) entirePublishDurationInMillis.get() / 1000.0);
            // Observes the time spent outside PAS. For example, a total of 2500 ms with 1800 ms
            // inside publishToPas is observed as 0.7 seconds.
            prometheusMetrics.getNonPasPublishReactionDurationInSecondsHistogram()
                    .observe((double) (entirePublishDurationInMillis.get() - pasCallDurationInMillis.get()) / 1000.0);
            return result;
        }
    }

    /**
     * Each early failure returns an error map, or a fail whale result when the toggle is on, and
     * skips later steps. The finally block runs on every exit: it cleans up the API key manager,
     * applies the target tag, and deletes any generated zip. The auto-publish flag is reassigned
     * at the start, so it stays true only when the auto-publish toggle is also on.
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private Value publishPortalInternal(
            PortalDto portalDto,
            ImmutableDictionary branding,
            Locale locale,
            Optional<String> sourceKeyForMetrics,
            AtomicLong outputPasCallDurationInMillis,
            boolean forAutopublish,
            Long targetTag,
            PublishObserver publishObserver,
            String usernameForAuditLog,
            TypedUuid affectedPrecedentTypedUuid,
            PublishReason publishReason
    ) {
        // Flag normalization code for Auto-Publishing.
        forAutopublish = forAutopublish
                && PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient);

        // Used only in the API key failure log message below; the stub actually sent to PAS is the
        // computed one from getNextComputedUrlStub.
        String urlStub = portalDto.getUrlStub();
        String portalUuid = portalDto.getUuid();
        String serviceAccountUuid = portalDto.getServiceAccountUuid();
        String connectedSystemUuid = portalDto.getRecaptchaConnectedSystemUuid();
        // The service account name is looked up only when a uuid is set; otherwise null is passed
        // to the configuration builder.
        String serviceAccountName = Strings.isNullOrEmpty(serviceAccountUuid) ? null :
                extendedUserService.getUsernameByUuid(serviceAccountUuid);

        boolean showNavigation = portalDto.isShowNavigation();
        NavigationConfiguration navigationConfiguration = portalDto.getNavigationConfiguration();
        // Primary navigation counts as configured only when navigation is shown and both the
        // navigation configuration and its primary render options exist. This flag alone decides
        // whether a logo asset is downloaded.
        boolean isPrimaryNavigationConfigured = showNavigation && navigationConfiguration != null && navigationConfiguration.getPrimaryNavigationRenderOptions() != null;

        // One manager is used for the whole publish. The same instance goes into setup, the fail
        // whale path, publishToPas and the finally cleanup, so its key state carries across those
        // calls.
        PortalApiKeyManager portalApiKeyManager = portalApiKeyManagerSupplier.get();
        // Captcha values are fetched only when a connected system uuid is set; otherwise null goes
        // into the configuration.
        Map<String, Object> captchaMap = Strings.isNullOrEmpty(connectedSystemUuid) ? null : recaptchaProvider.getCaptchaValues(connectedSystemUuid);
        // Stays null until export data is generated. The finally block uses that to decide whether
        // there is a zip file to delete.
        PortalExportData portalExportData = null;

        // Validate that portal hostname can be published
        try {
            // Must run before the configuration is built, because it may replace the DTO's
            // hostname with the default host, and the builder reads portalDto.getHostname().
            validateHostname(portalDto);
        } catch (Exception e) {
            LOG.error("Could not validate portal hostname", e);
            // A hostname failure returns a PUBLISH-type error with no publish info DTO, whatever
            // the fail whale toggle says; the toggle is read only after this check.
            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    false,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalUuid,
                    locale,
                    PublishingError.ErrorType.PUBLISH,
                    null,
                    ErrorCode.PAS_INVALID_HOSTNAME);
        }
        // Read once per publish. The same value decides, at every later failure point, whether to
        // return an error or publish a fail whale, and it also goes into the failure metric keys.
        boolean publishFailWhaleImprovement = featureToggleClient.isFeatureEnabled("ae.portals-foundations.publish-with-errors");
        // Initialize Error Type to PUBLISH when feature toggle is off, CONFIGURATION when feature toggle is on.
        PublishingError.ErrorType failWhaleErrorType = publishFailWhaleImprovement
                ? PublishingError.ErrorType.CONFIGURATION : PublishingError.ErrorType.PUBLISH;

        try {
            // Later steps depend on this row: its test uuid feeds the computed stub, its status
            // feeds the republish flag, and its last stub feeds API key setup.
            PortalPublishInfo portalPublishInfo = portalService.getPublishInfoByPortalUuid(portalUuid);

            if (portalPublishInfo == null) {
                final String error = String.format("portalPublishInfo not found for portalUuid: %s!", portalUuid);
                LOG.error(error);
                // With no publish info, whether this is a republish is unknown, so the metric key
                // is built with false for republish and for fail whale.
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(false);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String failWhaleStatus = PortalReactionHelpers.getIsFailWhale(false);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents
                                    (sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_PUBLISH_INFO_NOT_FOUND, failWhaleStatus);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });

                // Returned with a null DTO because there is no publish info to convert.
                return PortalReactionHelpers.createErrorMapFromErrorCode(
                        false,
                        portalService,
                        publishingErrorTransformerRegistry,
                        portalUuid,
                        locale,
                        PublishingError.ErrorType.PUBLISH,
                        null,
                        ErrorCode.PRTL_UNEXPECTED_ERROR);
            }

            // Captured once as a final local so the metric lambdas below can use it; later,
            // publishToPas reads the same flag again from the publish info.
            final boolean isRepublish = portalPublishInfo.isPortalPublishedOrRepublished();
            Map<String, File> portalAssetMap;
            try {
                // Throws InvalidContentException when the favicon, app icon or logo document
                // cannot be resolved. The content-service exceptions are handled the same way.
                portalAssetMap = buildPortalAssetMap(branding, isPrimaryNavigationConfigured, navigationConfiguration, portalDto);
            } catch (InvalidContentException | InvalidVersionException | PrivilegeException | AppianStorageException e) {
                LOG.error("Could not locate AppIcon, Favicon, or Logo image", e);
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String failWhaleStatus = PortalReactionHelpers.getIsFailWhale(publishFailWhaleImprovement);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents
                            (sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_ASSETS_NOT_FOUND, failWhaleStatus);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });

                // Built before the toggle check but used only on the fail whale path, with empty
                // message parameters and a null info map.
                PublishingError publishingError = new PublishingError(ErrorCode.PRTL_ASSET_NOT_FOUND, Arrays.asList(), failWhaleErrorType, null);

                // If the Fail Whale feature toggle is not enabled, simply return an error.
                if (!publishFailWhaleImprovement) {
                    // With the toggle off, the error carries the current publish info as a DTO.
                    // With it on, a placeholder portal is published and its result is returned
                    // instead. The same split repeats for export, API key and validation failures.
                    return PortalReactionHelpers.createErrorMapFromErrorCode(
                            true,
                            portalService,
                            publishingErrorTransformerRegistry,
                            portalUuid,
                            locale,
                            failWhaleErrorType,
                            PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                            ErrorCode.PRTL_ASSET_NOT_FOUND);
                }
                // Otherwise, publish the fail whale.
                return setupAndPublishPortalFailWhale(portalUuid, portalDto, portalApiKeyManager, branding, usernameForAuditLog,
                        publishReason, sourceKeyForMetrics, locale, publishingError, ErrorCode.PRTL_ASSET_NOT_FOUND);
            }

            // The isPresent check makes the inner ifPresent always run. It logs whether a service
            // account was supplied, and only for publishes whose source key is the manual designer
            // key.
            if (sourceKeyForMetrics.isPresent() && sourceKeyForMetrics.get().equals(MANUAL_PUBLISH_SOURCE_KEY_FOR_METRICS)) {
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String serviceAccountProvidedMetricKey =
                            !Strings.isNullOrEmpty(serviceAccountUuid) ? PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ACCOUNT_PROVIDED : PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ACCOUNT_NOT_PROVIDED;

                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents
                            (sourceKey, publishStatus, PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ACCOUNT, serviceAccountProvidedMetricKey);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });
            }

            // For private publishing, the test uuid is prefixed. For example, test uuid "t1" and
            // stub "hr" give "t1-hr"; otherwise the result is just "hr". Computing it here lets
            // the API key setup, the precedent map and PAS all use the same stub.
            String nextComputedUrlStub = getNextComputedUrlStub(portalPublishInfo.getTestUuid(), portalDto.getUrlStub());
            try {
                // Auto-publish reads export data from the affected portals cache; every other
                // publish generates it from IA. Either way the result carries the zip, app
                // properties, precedents and platform ids used below.
                if (forAutopublish) {
                    LOG.info("Generating portal export data from Affected Portals cache during publishing of portal "+portalUuid);
                    portalExportData = portalExportDataGenerator.generateExportDataFromAffectedPortalsCache(portalUuid);
                } else {
                    LOG.info("Generating portal export data from IA during publishing of portal "+portalUuid);
                    portalExportData = portalExportDataGenerator.generateExportDataFromIA(portalUuid);
                }
            } catch (Exception e) {
                // Any exception from export generation, checked or not, is treated as a precedent
                // export failure.
                LOG.error("Could not export interface precedents", e);
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String failWhaleStatus = PortalReactionHelpers.getIsFailWhale(publishFailWhaleImprovement);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents
                            (sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_PRECEDENT_EXPORT_FAILURE, failWhaleStatus);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });

                PublishingError publishingError = new PublishingError(
                        ErrorCode.PRTL_EXPORT_PRECEDENT, Arrays.asList(), failWhaleErrorType, null);

                // If the Fail Whale feature toggle is not enabled, simply return an error.
                if (!publishFailWhaleImprovement) {
                    return PortalReactionHelpers.createErrorMapFromErrorCode(
                            true,
                            portalService,
                            publishingErrorTransformerRegistry,
                            portalUuid,
                            locale,
                            failWhaleErrorType,
                            PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                            ErrorCode.PRTL_EXPORT_PRECEDENT);
                }
                // Otherwise, publish the fail whale.
                return setupAndPublishPortalFailWhale(portalUuid, portalDto, portalApiKeyManager, branding, usernameForAuditLog, publishReason,
                        sourceKeyForMetrics, locale, publishingError, ErrorCode.PRTL_EXPORT_PRECEDENT);
            }
            // The observer is told the precedent uuids before API key setup and validation, so it
            // is notified even when a later step fails.
            publishObserver.onPrecedentsComputed(portalUuid, portalExportData.getPortalPrecedents().keySet());

            try {
                // Receives both the previously stored stub and the newly computed one, so the
                // manager sees URL changes between publishes. Its generated key is then read
                // through getGeneratedApiKey.
                portalApiKeyManager.setupForPublish(portalPublishInfo.getLastComputedUrlStub(),
                        serviceAccountUuid,
                        nextComputedUrlStub);
            } catch (ApiKeyException e) {
                LOG.error("Something went wrong with generating the api key for service account uuid: {} url stub: {}",
                        serviceAccountUuid, urlStub, e);

                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String failWhaleStatus = PortalReactionHelpers.getIsFailWhale(publishFailWhaleImprovement);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents
                                    (sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_API_KEY_FAILURE, failWhaleStatus);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });

                PublishingError publishingError = new PublishingError(
                        ErrorCode.PRTL_API_KEY_GENERATION, Arrays.asList(), failWhaleErrorType, null);

                // If the Fail Whale feature toggle is not enabled, simply return an error.
                if (!publishFailWhaleImprovement) {
                    return PortalReactionHelpers.createErrorMapFromErrorCode(
                            true,
                            portalService,
                            publishingErrorTransformerRegistry,
                            portalUuid,
                            locale,
                            failWhaleErrorType,
                            PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                            ErrorCode.PRTL_API_KEY_GENERATION);
                }
                // Otherwise, publish the fail whale.
                return setupAndPublishPortalFailWhale(portalUuid, portalDto, portalApiKeyManager, branding, usernameForAuditLog,
                        publishReason, sourceKeyForMetrics, locale, publishingError, ErrorCode.PRTL_API_KEY_GENERATION);
            }

            // Read only after setupForPublish has succeeded, so it reflects the key set up for
            // nextComputedUrlStub.
            String apiKey = portalApiKeyManager.getGeneratedApiKey();
            I18NSettingsHelper.I18NConfiguration i18NConfiguration = i18NSettingsHelper.getI18NConfigurationFromAdminConsole();

            // The encoded name goes into the configuration as the pdoName.
            String encodedPDOName = PortalUtils.encodeName(portalDto.getName());

            // Each validator sees the export data, the DTO and whether the portal was already
            // published, so it can apply rules that differ between first publish and republish.
            for (final PortalValidator portalValidator : validators) {
                PortalValidationResult validationResult = portalValidator.validatePortal(
                        portalExportData, portalDto, portalPublishInfo.isPortalPublishedOrRepublished(), sourceKeyForMetrics);

                // The first invalid result ends publishing; later validators in the list are not
                // run.
                if (!validationResult.isValid()) {
                    PublishingError publishingError = new PublishingError(
                            validationResult.getErrorCode(), Arrays.asList(validationResult.getErrorMsgParams()),
                            failWhaleErrorType, validationResult.getErrorInfoMap());

                    // If the Fail Whale feature toggle is not enabled, simply return an error.
                    if (!publishFailWhaleImprovement) {
                        // This overload also passes the validator's error info map and message
                        // parameters, which the other failure paths do not have.
                        return PortalReactionHelpers.createErrorMapFromErrorCode(
                                true,
                                portalService,
                                publishingErrorTransformerRegistry,
                                portalUuid,
                                locale,
                                failWhaleErrorType,
                                PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                                validationResult.getErrorInfoMap(),
                                validationResult.getErrorCode(),
                                validationResult.getErrorMsgParams());
                    }
                    // Otherwise, publish the fail whale.
                    return setupAndPublishPortalFailWhale(portalUuid, portalDto, portalApiKeyManager, branding, usernameForAuditLog, publishReason,
                            sourceKeyForMetrics, locale, publishingError, validationResult.getErrorCode());
                }
            }

            // Toggles from the client are written over the configuration's toggles, so for a key
            // present in both, the client's value wins.
            Map<String, Boolean> featureToggles = featureToggleConfiguration.getAllFeatureToggles();
            // Add the feature toggle values known to the feature toggle client
            featureToggles.putAll(featureToggleClient.getAllFeatureToggles());

            // Effectively final copy for use in the lambdas below
            PortalExportData finalPortalExportData = portalExportData;
            // Filled only for private publishing, and run as admin so other portals' publish info
            // can be read; otherwise PAS gets an empty map.
            Map<String, String> precedentPortalUuidToUrlStubMap = portalsConfiguration.isPublishPrivate() ?
                    securityEscalator.runAsAdmin(() -> getPrecedentPortalUuidToUrlStubMap(finalPortalExportData, portalUuid, nextComputedUrlStub)) :
                    Collections.emptyMap();

            // The full configuration PAS receives: branding, service account and key, captcha,
            // i18n settings from the admin console, toggles, hostname, platform ids, precedent
            // portal stubs, record type primary keys, enabled locales and allowed embedding
            // origins.
            Map<String, Object> configuration = new PortalReactionHelpers.PortalConfigurationBuilder()
                    .branding(branding)
                    .serviceAccountUuid(serviceAccountUuid)
                    .serviceAccountName(serviceAccountName)
                    .apiKey(apiKey)
                    .pdoName(encodedPDOName)
                    .captcha(captchaMap)
                    .maxUploadSize(publicPortalConfiguration.getPortalMaxUploadSize())
                    .isCommunityEditionSite(featureToggleConfiguration.isCommunityEditionInstanceEnabled())
                    .localeName(i18NConfiguration.getLocaleId())
                    .calendarID(i18NConfiguration.getCalendarId())
                    .timezoneID(i18NConfiguration.getTimeZoneId())
                    .featureToggles(featureToggles)
                    .hostname(portalDto.getHostname())
                    .platformIds(finalPortalExportData.getPlatformIds())
                    .portalUuid(portalUuid)
                    .precedentPortalUuidToUrlStubMap(precedentPortalUuidToUrlStubMap)
                    .recordTypeUuidToPrimaryKeyIdentifierMap(getRecordTypeUuidToPrimaryKeyIdentifierMap(finalPortalExportData))
                    .supportedLocales(serverEnabledLocaleProvider.getEnabledLocales())
                    .allowedOrigins(embeddedInterfaceConfiguration.getAllowedOriginList())
                    .build();

            // Call out to PAS service!
            return prometheusMetrics.measureElapsedMillisAndReturnValue(
                    outputPasCallDurationInMillis, () -> publishToPas(
                            portalDto, portalAssetMap, portalPublishInfo, finalPortalExportData, configuration,
                            nextComputedUrlStub, locale, portalApiKeyManager, sourceKeyForMetrics, usernameForAuditLog,
                            publishReason, affectedPrecedentTypedUuid
                    )
            );
        } finally {
            // Cleanup runs after every exit path, including early error returns and fail whale
            // publishes. Its exceptions are only logged, so they never replace the returned Value.
            try {
                portalApiKeyManager.onPublishFinish();
            } catch (Exception e) {
                LOG.error(LOG_MESSAGE_FOR_APIKEY_CLEANUP_FAILURE, e);
            }
            // Update `applied_tag` if AP is enabled.
            if (PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient)
                    && targetTag != null) {
                // Checks the toggle directly rather than the normalized flag, so a publish that
                // was not treated as auto-publish still updates the applied tag whenever a target
                // tag is given. This happens whether the publish succeeded or failed.
                updatePortalPublishInfoTargetTag(portalUuid, targetTag);
            }
            // Export data that was never generated has no zip. A failed delete is only logged.
            if (portalExportData != null && !portalExportData.deleteGeneratedZipFile()) {
                LOG.error("Could not delete temp zip file after publishing portal");
            }
        }
    }

    /**
     * Builds a reduced configuration without service account, captcha, platform ids, precedents or
     * record type keys. An empty temporary file serves as both the bundle and the only asset, the
     * favicon. It is passed to publishFailWhalePortalToPas and then deleted. The original error
     * and error code travel through so the result still reports them.
     */
    private Value setupAndPublishPortalFailWhale(String portalUuid,
                                                 PortalDto portalDto,
                                                 PortalApiKeyManager portalApiKeyManager,
                                                 ImmutableDictionary branding,
                                                 String usernameForAuditLog,
                                                 PublishReason publishReason,
                                                 Optional<String> sourceKeyForMetrics,
                                                 Locale locale,
                                                 PublishingError publishingError,
                                                 ErrorCode errorCode) {

        // Reads the publish info again instead of taking the caller's copy; this read is the
        // source of the test uuid, status, stored webapp uuid and existing error JSON used below.
        PortalPublishInfo portalPublishInfo = portalService.getPublishInfoByPortalUuid(portalUuid);
        I18NSettingsHelper.I18NConfiguration i18NConfiguration = i18NSettingsHelper.getI18NConfigurationFromAdminConsole();

        String encodedPDOName = PortalUtils.encodeName(portalDto.getName());
        Map<String, Boolean> featureToggles = featureToggleConfiguration.getAllFeatureToggles();
        featureToggles.putAll(featureToggleClient.getAllFeatureToggles());

        // Same stub rule as the normal path, so the fail whale replaces the portal at the URL a
        // successful publish would have used.
        String nextComputedUrlStub = getNextComputedUrlStub(portalPublishInfo.getTestUuid(), portalDto.getUrlStub());
        // Reads whatever key the manager holds at this point; for failures before setupForPublish,
        // no setup has been done for this publish.
        String apiKey = portalApiKeyManager.getGeneratedApiKey();

        // Fail whale configuration map
        Map<String, Object> configuration = new PortalReactionHelpers.PortalConfigurationBuilder()
                .branding(branding)
                .apiKey(apiKey)
                .pdoName(encodedPDOName)
                .maxUploadSize(publicPortalConfiguration.getPortalMaxUploadSize())
                .isCommunityEditionSite(featureToggleConfiguration.isCommunityEditionInstanceEnabled())
                .localeName(i18NConfiguration.getLocaleId())
                .calendarID(i18NConfiguration.getCalendarId())
                .timezoneID(i18NConfiguration.getTimeZoneId())
                .featureToggles(featureToggles)
                .hostname(portalDto.getHostname())
                .platformIds(Collections.emptyMap())
                .portalUuid(portalUuid)
                .precedentPortalUuidToUrlStubMap(Collections.emptyMap())
                .recordTypeUuidToPrimaryKeyIdentifierMap(Collections.emptyMap())
                .build();

        try {
            // Creates an empty temp file; an IOException here returns the original error code
            // without contacting PAS.
            File failWhaleFile =  getFailWhaleFile();
            // No app properties and no precedent or platform data, matching the empty maps in the
            // configuration above.
            PortalExportData portalExportData = new PortalExportData(
                    failWhaleFile,
                    null,
                    Collections.emptyMap(),
                    Collections.emptyMap());

            // The favicon slot gets the empty file, so no branding documents need to be resolved,
            // which matters when asset lookup is the step that failed.
            Map<String, File> portalAssetMap = new HashMap();
            portalAssetMap.put("favicon_file", failWhaleFile);
            Value returnValue = publishFailWhalePortalToPas(portalDto, portalAssetMap, portalPublishInfo, portalExportData,
                    configuration, nextComputedUrlStub, portalApiKeyManager, usernameForAuditLog, publishReason, null,
                    sourceKeyForMetrics, portalUuid, locale, publishingError, errorCode);
            // The temp file is deleted after PAS returns; a failed delete is only logged and the
            // PAS result is still returned.
            boolean tempFileDeleted = failWhaleFile.delete();
            if (!tempFileDeleted) {
                LOG.error("Could not delete temp fail whale file after publishing fail whale portal");
            }
            return returnValue;

        } catch (IOException e) {
            LOG.error("Unable to create fail whale file", e);
            // The error type comes from the original publishing error, so it is CONFIGURATION when
            // the toggle is on.
            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    true,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalUuid,
                    locale,
                    publishingError.getType(),
                    PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                    errorCode);
        }

    }

    /**
     * Follows the same create-or-update logic as publishToPas. It differs in keeping the stored
     * most recent error JSON, in its failure handling, and in returning a fail whale error map
     * even when PAS succeeds, because the user's design was not published.
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private Value publishFailWhalePortalToPas(PortalDto portalDto,
                                              Map<String, File> portalAssetMap,
                                              PortalPublishInfo portalPublishInfo,
                                              PortalExportData portalExportData,
                                              Map<String, Object> configuration,
                                              String nextComputedUrlStub,
                                              PortalApiKeyManager portalApiKeyManager,
                                              String usernameForAuditLog,
                                              PublishReason publishReason,
                                              TypedUuid affectedPrecedentTypedUuid,
                                              Optional<String> sourceKeyForMetrics,
                                              String portalUuid,
                                              Locale locale,
                                              PublishingError publishingError, ErrorCode errorCode) {
        // The zip here is the empty temp file created by the caller, and app properties are null.
        final File tempZipFile = portalExportData.getGeneratedZipFile();
        final byte[] appProperties = portalExportData.getAppProperties();

        final String customServerlessSailImage = getCustomServerlessSailImage(portalDto);

        boolean isRepublish = portalPublishInfo.isPortalPublishedOrRepublished();
        // Computed before the stored stub is overwritten. A first publish never counts as a URL
        // change.
        final boolean hasUrlStubChanged = isRepublish && !nextComputedUrlStub.equals(portalPublishInfo.getLastComputedUrlStub());

        final String oldPortalServerlessWebappUuid = portalPublishInfo.getServerlessWebappUuid();
        TracingHelper.setTag(AllowedStringTags.portalUuid, portalDto.getUuid());

        String portalResponse;
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PublishPortalReaction_callService")) {
            // A NEW status or a missing stored webapp uuid means there is no remote portal to
            // update, so one is created.
            if (PortalStatus.NEW.equals(portalPublishInfo.getStatus()) || Strings.isNullOrEmpty(oldPortalServerlessWebappUuid)) {
                // Create a new fail whale portal!
                portalResponse = portalAdministrationService.createPortal(
                        nextComputedUrlStub, tempZipFile, appProperties, null, configuration, portalAssetMap, customServerlessSailImage
                );
            } else {
                try {
                    // Update an existing fail whale portal!
                    final String newPortalName = isRepublish &&
                            nextComputedUrlStub.equals(portalPublishInfo.getLastComputedUrlStub()) ? null : nextComputedUrlStub;

                    // A null new name tells PAS to keep the current name: this happens only on a
                    // republish whose computed stub equals the stored one. In every other case the
                    // new stub is sent.
                    portalResponse = portalAdministrationService.updatePortal(oldPortalServerlessWebappUuid, newPortalName,
                            tempZipFile, appProperties, null, configuration, portalAssetMap,
                            customServerlessSailImage);

                } catch (AppianRuntimeException appianRuntimeException) {
                    // Only the 409 portal-not-found code is recovered by recreating the portal;
                    // every other error is rethrown to the outer catch and reported with the
                    // original error code.
                    if (!Objects.equals(appianRuntimeException.getErrorCode(), ErrorCode.PAS_RESPONSE_STATUS_409_PORTAL_NOT_FOUND)) {
                        throw appianRuntimeException;
                    }
                    // The portal was not found in PAS, so make sure an api key is present and create it again.
                    portalApiKeyManager.putIfMissingAPIKey(configuration, portalDto.getServiceAccountUuid(), nextComputedUrlStub);

                    // Create a new fail whale portal!
                    portalResponse = portalAdministrationService.createPortal(nextComputedUrlStub, tempZipFile,
                            appProperties, null, configuration, portalAssetMap, customServerlessSailImage);
                }
            }
        } catch (Exception e) {
            // Any failure in the PAS call, including the rethrown runtime exception, ends here and
            // returns the original error.
            LOG.error("Error during Portal Admin Service publish fail whale portal for Portal UUID: "+ portalDto.getUuid(), e);
            sourceKeyForMetrics.ifPresent(sourceKey -> {
                final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                // The metric key marks this failure as a fail whale publish and uses fewer
                // components than the normal path.
                final String failWhaleStatus = PortalReactionHelpers.getIsFailWhale(true);
                final String metricKey =
                        PortalReactionHelpers.buildMetricsKeyFromComponents
                                (sourceKey, publishStatus, successStatus, failWhaleStatus);

                PortalReactionHelpers.logMetricWithoutValue(metricKey);
            });

            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    true,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalUuid,
                    locale,
                    publishingError.getType(),
                    PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                    errorCode);

        }

        // Update PORTAL_PUBLISH_INFO with latest details from PAS and set return value
        PortalPublishInfo updatedPublishInfo;
        try {
            // Gson parses the response into a generic Map; updatePublishInfo reads the portal id
            // and URL keys from it.
            final Map<String, Object> portalResponseMap = gson.fromJson(portalResponse, Map.class);
            PortalStatus nextStatus = getNextStatus(isRepublish, hasUrlStubChanged);

            // Passes the stored error JSON back in, so the recorded error survives the write that
            // updates the URL, status and webapp uuid.
            updatePublishInfo(portalPublishInfo, portalResponseMap, nextComputedUrlStub, nextStatus, usernameForAuditLog, publishReason,
                    affectedPrecedentTypedUuid, portalPublishInfo.getMostRecentErrorJson());

            updatedPublishInfo = portalService.getPublishInfoByPortalUuid(portalDto.getUuid());
            // The symmetric key is created only after the row update succeeds, using the uuid from
            // the re-read row.
            portalService.createSymmetricKeyIfAbsentForPortal(updatedPublishInfo.getPortalUuid());

        } catch (Exception e) {
            LOG.error("Error when updating db after successful publish fail whale portal", e);
            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    true,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalUuid,
                    locale,
                    publishingError.getType(),
                    PortalDtoConverters.toDto(portalPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                    errorCode);
        }

        try {
            // Runs only after PAS and the database update have both succeeded; failures are logged
            // without changing the result.
            portalApiKeyManager.onPublishSuccess();
        } catch (Exception e) {
            LOG.error("Error cleaning up after successful publish fail whale portal", e);
        }

        // Even after PAS succeeds, the result reports the original error, combined with the
        // refreshed publish info DTO.
        return PortalReactionHelpers.createErrorFailWhaleMapFromErrorCode(
                true,
                portalService,
                publishingErrorTransformerRegistry,
                portalUuid,
                locale,
                PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                publishingError);
    }

    /**
     * Updates the row through a mutator with the flag set to true. For example, applied 5 and
     * target 7 become applied 7; applied 9 and target 7 stay 9; a target of -1 copies the stored
     * target tag whatever its value. Privilege or not-found failures are only logged.
     */
    private void updatePortalPublishInfoTargetTag(String portalUuid, Long targetTag) {
        try {
            portalService.updatePublishInfo(portalUuid, portalPublishInfo -> {
                // If `targetTag` is equal to the sentinel value, the stored target tag is copied into the applied tag.
                if (targetTag == SENTINEL_VALUE_INDICATING_TO_COPY_TARGET_TAG_INTO_APPLIED_TAG){
                    // The sentinel comparison unboxes the Long to long, so the check is numeric
                    // rather than a reference comparison.
                    portalPublishInfo.setAppliedTag(portalPublishInfo.getTargetTag());
                } else if (portalPublishInfo.getAppliedTag() < targetTag) {
                    portalPublishInfo.setAppliedTag(targetTag);
                }
            }, true);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            // %d formats the Long target tag; a -1 here means the stored-tag copy could not be
            // written.
            final String errorString = String.format(LOG_MESSAGE_FOR_UPDATE_PORTAL_INFO_FAILURE, targetTag);
            LOG.error(errorString, e);
        }
    }

    /**
     * Do work of talking to PAS.
     * DO NOT CALL THIS OUTSIDE OF {@link PortalPrometheusMetrics}#measureElapsedMillisAndReturnValue(AtomicLong, Supplier)!!!
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private Value publishToPas(PortalDto portalDto, Map<String, File> portalAssetMap,
                               PortalPublishInfo portalPublishInfo, PortalExportData portalExportData,
                               Map<String, Object> configuration, String nextComputedUrlStub,
                               Locale locale, PortalApiKeyManager portalApiKeyManager,
                               Optional<String> sourceKeyForMetrics, String usernameForAuditLog,
                               PublishReason publishReason, TypedUuid affectedPrecedentTypedUuid) {

        // The zip and app properties come from the export data; the caller's finally block deletes
        // the zip, not this method.
        final File tempZipFile = portalExportData.getGeneratedZipFile();
        final byte[] appProperties = portalExportData.getAppProperties();

        final String customServerlessSailImage = getCustomServerlessSailImage(portalDto);

        // Drives the metric keys, the rename decision and the next status below.
        boolean isRepublish = portalPublishInfo.isPortalPublishedOrRepublished();
        final String oldPortalServerlessWebappUuid = portalPublishInfo.getServerlessWebappUuid();
        TracingHelper.setTag(AllowedStringTags.portalUuid, portalDto.getUuid());

        String portalResponse;
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PublishPortalReaction_callService")) {
            // Create when the row is NEW or has no stored webapp uuid; otherwise update the
            // existing remote portal.
            if (PortalStatus.NEW.equals(portalPublishInfo.getStatus()) || Strings.isNullOrEmpty(oldPortalServerlessWebappUuid)) {
                // Create a new portal!
                portalResponse = portalAdministrationService.createPortal(
                        nextComputedUrlStub, tempZipFile, appProperties, null, configuration, portalAssetMap, customServerlessSailImage
                );
            } else {
                try {
                    // Update an existing portal!
                    final String newPortalName = isRepublish &&
                            nextComputedUrlStub.equals(portalPublishInfo.getLastComputedUrlStub()) ? null : nextComputedUrlStub;

                    // Updates in place by the stored webapp uuid; a non-null name renames the
                    // portal to the new stub.
                    portalResponse = portalAdministrationService.updatePortal(oldPortalServerlessWebappUuid, newPortalName,
                            tempZipFile, appProperties, null, configuration, portalAssetMap,
                            customServerlessSailImage);

                } catch (AppianRuntimeException appianRuntimeException) {
                    // When PAS no longer knows the stored portal, an API key is added to the
                    // configuration if missing and the portal is created again under the same
                    // stub. Any other code is rethrown to the outer catch.
                    if (!Objects.equals(appianRuntimeException.getErrorCode(), ErrorCode.PAS_RESPONSE_STATUS_409_PORTAL_NOT_FOUND)) {
                        throw appianRuntimeException;
                    }
                    // The portal was not found in PAS, so make sure an api key is present and create it again.
                    portalApiKeyManager.putIfMissingAPIKey(configuration, portalDto.getServiceAccountUuid(), nextComputedUrlStub);

                    // Create a new portal!
                    portalResponse = portalAdministrationService.createPortal(nextComputedUrlStub, tempZipFile,
                            appProperties, null, configuration, portalAssetMap, customServerlessSailImage);
                }
            }
        } catch (Exception e) {
            // Every failure of the PAS call is turned into an error map here, with metrics and a
            // freshly read publish info.
            return logPasErrorAndCreateErrorMap(
                    portalDto.getUuid(), oldPortalServerlessWebappUuid, locale, sourceKeyForMetrics,
                    tempZipFile, isRepublish, e
            );
        }

        PortalPublishInfo updatedPublishInfo;
        try {
            // Parsing, the row update and the re-read share one catch, so failures in any of them
            // are reported as PRTL_FAIL.
            final Map<String, Object> portalResponseMap = gson.fromJson(portalResponse, Map.class);
            // For example, a republish with stored stub "t1-hr" and next stub "t1-sales" counts as
            // changed, giving REPUBLISH_REQUEST_WITH_NEW_URL_SENT.
            final boolean hasUrlStubChanged = isRepublish &&
                    !nextComputedUrlStub.equals(portalPublishInfo.getLastComputedUrlStub());
            PortalStatus nextStatus = getNextStatus(isRepublish, hasUrlStubChanged);

            // Passing null clears any stored error JSON, including one left by an earlier fail
            // whale publish.
            updatePublishInfo(portalPublishInfo, portalResponseMap, nextComputedUrlStub, nextStatus, usernameForAuditLog, publishReason,
                    affectedPrecedentTypedUuid, null);

            // Re-read so the returned DTO reflects the committed row.
            updatedPublishInfo = portalService.getPublishInfoByPortalUuid(portalDto.getUuid());
            portalService.createSymmetricKeyIfAbsentForPortal(updatedPublishInfo.getPortalUuid());

        } catch (Exception e) {
            LOG.error("Error when updating db after successful publish", e);
            sourceKeyForMetrics.ifPresent(sourceKey -> {
                final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                final String metricKey =
                        PortalReactionHelpers.buildMetricsKeyFromComponents(sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_DB_UPDATE_FAILURE);

                PortalReactionHelpers.logMetricWithoutValue(metricKey);
            });

            // Re-reads the row for the error DTO, so the DTO shows whatever the failed update did
            // or did not commit.
            updatedPublishInfo = portalService.getPublishInfoByPortalUuid(portalDto.getUuid());
            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    true,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalDto.getUuid(),
                    locale,
                    PublishingError.ErrorType.PUBLISH,
                    PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                    ErrorCode.PRTL_FAIL);
        }

        // Runs only after PAS and the row update both succeeded; a failure is logged and the
        // publish is still reported as successful.
        try {
            portalApiKeyManager.onPublishSuccess();
        } catch (Exception e) {
            LOG.error("Error cleaning up after successful publish", e);
        }

        // The success metric carries only source key, publish status and success status.
        sourceKeyForMetrics.ifPresent(sourceKey -> {
            final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
            final String successStatus = PortalReactionHelpers.getSuccessStatus(true);
            final String metricKey =
                    PortalReactionHelpers.buildMetricsKeyFromComponents(sourceKey, publishStatus, successStatus);

            PortalReactionHelpers.logMetricWithoutValue(metricKey);
        });

        // The success map has exactly two entries: success true and the refreshed publish info DTO
        // as a Value.
        return Type.MAP.valueOf(ImmutableDictionary.of(
            SUCCESS, Value.TRUE,
            PORTAL_PUBLISH_INFO, PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry).toValue()));
    }

    /**
     * Reads the publish info again for the error DTO. Runtime exceptions keep their own error code
     * and arguments; any other exception becomes PRTL_FAIL.
     */
    private Value<ImmutableDictionary> logPasErrorAndCreateErrorMap(
            String portalUuid, String serverlessWebAppUuid, Locale locale, Optional<String> sourceKeyForMetrics,
            File tempZipFile, boolean isRepublish, Exception pasError
    ) {
        final PortalPublishInfo updatedPublishInfo = portalService.getPublishInfoByPortalUuid(portalUuid);

        if (pasError instanceof AppianRuntimeException) {
            final AppianRuntimeException appianRuntimeException = (AppianRuntimeException) pasError;
            // The webapp uuid appears in the log only on a republish, since a first publish may
            // have none.
            if (isRepublish) {
                LOG.error("Error during Portal Admin Service create/update for Portal UUID: " + portalUuid
                        + " ServerlessWebappUuid: " + serverlessWebAppUuid, appianRuntimeException);
            } else {
                LOG.error("Error during Portal Admin Service create/update for Portal UUID: " + portalUuid, appianRuntimeException);
            }

            // Payload-too-large errors log the bundle size in megabytes. For example, 5,767,168
            // bytes divided by 1,048,576 is 5.5, which Math.round turns into 6.
            if (ErrorCode.PAS_RESPONSE_STATUS_413.equals(appianRuntimeException.getErrorCode())) {
                final int bytesInMb = 1_048_576;
                final double fileSize = ((double) tempZipFile.length()) / bytesInMb;
                final long roundedSize = Math.round(fileSize);
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents(sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_LARGE_BUNDLE_SIZE_ERROR);

                    PortalReactionHelpers.logMetricWithValue(metricKey, roundedSize);
                });
            }
            else {
                sourceKeyForMetrics.ifPresent(sourceKey -> {
                    final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
                    final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
                    final String metricKey =
                            PortalReactionHelpers.buildMetricsKeyFromComponents(sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ERROR);

                    PortalReactionHelpers.logMetricWithoutValue(metricKey);
                });
            }
            // When every error argument is null, including when there are none, an empty array is
            // passed, so the message is built without placeholders filled by "null".
            final String[] errorCodeArgumentsAsStringArray =
                    Arrays.stream(appianRuntimeException.getErrorCodeArguments()).allMatch(Objects::isNull) ?
                            new String[0] :
                            appianRuntimeException.getErrorCodeArgumentsAsStringArray(locale);

            return PortalReactionHelpers.createErrorMapFromErrorCode(
                    true,
                    portalService,
                    publishingErrorTransformerRegistry,
                    portalUuid,
                    locale,
                    PublishingError.ErrorType.PUBLISH,
                    PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                    appianRuntimeException.getErrorCode(),
                    errorCodeArgumentsAsStringArray);
        }
        // Anything other than the runtime exception is logged and metered as a service error and
        // reported as PRTL_FAIL.
        LOG.error("Exception thrown during Portal Admin Service create/update", pasError);
        sourceKeyForMetrics.ifPresent(sourceKey -> {
            final String publishStatus = PortalReactionHelpers.getPublishStatus(isRepublish);
            final String successStatus = PortalReactionHelpers.getSuccessStatus(false);
            final String metricKey =
                    PortalReactionHelpers.buildMetricsKeyFromComponents(sourceKey, publishStatus, successStatus, PortalReactionHelpers.METRIC_COMPONENT_SERVICE_ERROR);

            PortalReactionHelpers.logMetricWithoutValue(metricKey);
        });

        return PortalReactionHelpers.createErrorMapFromErrorCode(
                true,
                portalService,
                publishingErrorTransformerRegistry,
                portalUuid,
                locale,
                PublishingError.ErrorType.PUBLISH,
                PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry),
                ErrorCode.PRTL_FAIL);
    }

    /**
     * Applies all changes inside portalService's mutator, so the database copy is the one
     * modified. It then copies six fields back onto the caller's object: webapp uuid, stub, full
     * URL, status, error JSON and audit info. Publish reason and affected precedent are written to
     * the database but not copied back.
     */
    void updatePublishInfo(
            PortalPublishInfo portalPublishInfo, Map<String, Object> portalResponseMap, String computedUrlStub,
            PortalStatus portalStatus, String usernameForAuditLog, PublishReason publishReason,
            TypedUuid affectedPrecedentTypedUuid, String mostRecentErrorJson
    ) throws InsufficientPrivilegesException, ObjectNotFoundException {

        // A null typed uuid sets both the affected precedent uuid and its type to null, clearing
        // any earlier value.
        final String affectedPrecedentUuid =
                affectedPrecedentTypedUuid == null ? null : affectedPrecedentTypedUuid.getUuid();
        final String affectedPrecedentTypeQNameString = affectedPrecedentTypedUuid == null ? null : affectedPrecedentTypedUuid.getType().getQname().toString();

        // Update the publish info in the DB and get back the reloaded copy.
        final PortalPublishInfo portalPublishInfoReloaded = portalService.updatePublishInfo(
                portalPublishInfo.getPortalUuid(),
                (final PortalPublishInfo portalPublishInfoFromDb) -> {
                    // Both response values are converted with toString, so the response must
                    // include the portal id and URL keys.
                    portalPublishInfoFromDb.setServerlessWebappUuid(portalResponseMap.get(GENERATED_PORTAL_ID).toString());
                    portalPublishInfoFromDb.setLastComputedUrlStub(computedUrlStub);
                    portalPublishInfoFromDb.setLastFullUrl(portalResponseMap.get(GENERATED_URL).toString());
                    portalPublishInfoFromDb.setStatus(portalStatus);
                    portalPublishInfoFromDb.setMostRecentErrorJson(mostRecentErrorJson);
                    portalPublishInfoFromDb.setPublishReason(publishReason);
                    portalPublishInfoFromDb.setAffectedPrecedentUuid(affectedPrecedentUuid);
                    portalPublishInfoFromDb.setAffectedPrecedentType(affectedPrecedentTypeQNameString);
                    // Audit info is taken from the database copy, stamped with the user resolved
                    // from the audit username and the current time, and set back.
                    final AuditInfo auditInfo = portalPublishInfoFromDb.getAuditInfo();
                    final UserRef userForAuditLog = userService.getUserRef(usernameForAuditLog);
                    auditInfo.setUpdatedBy(userForAuditLog);
                    auditInfo.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
                    portalPublishInfoFromDb.setAuditInfo(auditInfo);
                },
                true
        );

        // Copy attributes from the reloaded portal publish info to the current copy of it in scope.
        portalPublishInfo.setServerlessWebappUuid(portalPublishInfoReloaded.getServerlessWebappUuid());
        portalPublishInfo.setLastComputedUrlStub(portalPublishInfoReloaded.getLastComputedUrlStub());
        portalPublishInfo.setLastFullUrl(portalPublishInfoReloaded.getLastFullUrl());
        portalPublishInfo.setStatus(portalPublishInfoReloaded.getStatus());
        portalPublishInfo.setMostRecentErrorJson(portalPublishInfoReloaded.getMostRecentErrorJson());
        portalPublishInfo.setAuditInfo(portalPublishInfoReloaded.getAuditInfo());
    }

    /**
     * First publish gives PUBLISH_REQUEST_SENT. A republish gives
     * REPUBLISH_REQUEST_WITH_NEW_URL_SENT when the stub changed, otherwise
     * REPUBLISH_REQUEST_WITH_SAME_URL_SENT.
     */
    PortalStatus getNextStatus(boolean isRepublish, boolean hasUrlStubChanged) {
        if (!isRepublish) {
            return PortalStatus.PUBLISH_REQUEST_SENT;
        }

        return hasUrlStubChanged ? PortalStatus.REPUBLISH_REQUEST_WITH_NEW_URL_SENT : PortalStatus.REPUBLISH_REQUEST_WITH_SAME_URL_SENT;
    }

    /**
     * Private publishing joins test uuid and stub with a hyphen. String concatenation turns a null
     * test uuid into the text "null", for example "null-hr".
     */
    String getNextComputedUrlStub(String testUuid, String urlStub) {
        return  portalsConfiguration.isPublishPrivate() ? (testUuid + "-" + urlStub) : urlStub;
    }

    /**
     * Returns files under the keys favicon_file, app_icon (only when PWA is enabled in branding)
     * and logo_image (only when primary navigation is configured). Any document id that resolves
     * to null throws InvalidContentException, which the caller treats as missing assets.
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    private Map<String, File> buildPortalAssetMap(ImmutableDictionary branding, boolean isPrimaryNavigationConfigured,
                                                  NavigationConfiguration navigationConfiguration, PortalDto portalDto)
            throws InvalidContentException, InvalidVersionException, PrivilegeException, AppianStorageException {
        final Map<String, File> assetMap = new HashMap<>();

        final ContentService contentService = legacyServiceProvider.getContentService();

        final String faviconUuid = portalDto.getFaviconUuid();
        // Fall back to the default favicon when none is set
        Long faviconDocId = contentService.getIdByUuid(Strings.isNullOrEmpty(faviconUuid) ?
                        "SYSTEM_CONTENT_SITES_DEFAULT_FAVICON" : faviconUuid);
        // The message shows the uuid from the DTO, which is null or empty when the default favicon
        // was the one looked up.
        if (faviconDocId == null) {
            throw new InvalidContentException("Favicon with Uuid " + faviconUuid + " could not be found.");
        }
        // Downloads the current version and takes the first document in the returned array.
        final Document faviconDocument = contentService.download(faviconDocId, ContentConstants.VERSION_CURRENT, false)[0];
        assetMap.put( "favicon_file" , faviconDocument.accessAsReadOnlyFile());

        // The app icon falls back to the default PWA icon when the DTO has none, in the same way
        // as the favicon.
        if (PortalReactionHelpers.isPwaEnabled(branding)) {
            final String appIconUuid = portalDto.getPwaIconUuid();
            Long appIconDocId = contentService.getIdByUuid(Strings.isNullOrEmpty(appIconUuid) ?
                    "SYSTEM_CONTENT_DEFAULT_PWA_ICON" : appIconUuid);
            if (appIconDocId == null) {
                throw new InvalidContentException("App icon with Uuid " + appIconUuid + " could not be found.");
            }
            final Document appIconDocument = contentService.download(appIconDocId, ContentConstants.VERSION_CURRENT, false)[0];
            assetMap.put("app_icon", appIconDocument.accessAsReadOnlyFile());
        }

        // The logo is added last and only when primary navigation is configured.
        addPortalNavigationAssets(assetMap, contentService, isPrimaryNavigationConfigured, navigationConfiguration);

        return assetMap;
    }

    /**
     * A null, blank or "DEFAULT_HOST" hostname is replaced on the DTO itself with the service's
     * default host. Any other hostname must be in the valid portal domain set, or
     * PAS_INVALID_HOSTNAME is thrown for the caller to catch.
     */
    private void validateHostname(PortalDto portalDto) {
        String defaultHost = portalAdministrationService.getDefaultHost();
        final String hostnameFromDto = portalDto.getHostname();

        if (hostnameFromDto == null || hostnameFromDto.isBlank() || "DEFAULT_HOST".equals(hostnameFromDto)) {
            portalDto.setHostname(defaultHost);
        } else if (!portalAdministrationService.getValidPortalDomainSet().contains(hostnameFromDto)) {
            throw new AppianRuntimeException(ErrorCode.PAS_INVALID_HOSTNAME);
        }
    }

    /**
     * Gets all precedent portals as a mapping from their uuids to their respective url stubs. The portal itself is also
     * included in this mapping with the provided url stub.
     * @param portalExportData the PDO precedent data
     * @param portalUuid the uuid of the portal
     * @param portalComputedUrlStub the correct computed url stub of the portal (either with or without the test prefix)
     * @return a map of all precedent portals as well as the portal itself as a mapping from their uuids to their
     * respective url stubs.
     */
    Map<String, String> getPrecedentPortalUuidToUrlStubMap(PortalExportData portalExportData, String portalUuid, String portalComputedUrlStub) {
        // Only precedents of type PORTAL are considered.
        final List<TypedUuid> precedentPortals = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.PORTAL);
        // Unreadable, unpublished or stub-less precedent portals are dropped. Collectors.toMap
        // throws IllegalStateException if two precedents share a uuid.
        final Map<String, String> precedentPortalUuidToUrlStubMap = precedentPortals.stream()
                .map(this::getPortalFromTypedUuid)
                .filter(this::shouldIncludePortalPrecedentUrlStub)
                .collect(Collectors.toMap(Portal::getUuid, p -> p.getPublishInfo().getLastComputedUrlStub()));
        // The portal itself is added last with its newly computed stub, replacing any entry a
        // precedent list gave for its own uuid.
        precedentPortalUuidToUrlStubMap.put(portalUuid, portalComputedUrlStub);
        return precedentPortalUuidToUrlStubMap;
    }

    /**
     * Returns null instead of throwing when the portal cannot be read, so the stream filter drops
     * it.
     */
    private Portal getPortalFromTypedUuid(TypedUuid typedUuid) {
        try {
            return portalService.getByUuid(typedUuid.getUuid());
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            LOG.error("Could not find portal with uuid " + typedUuid.getUuid(), e);
            return null;
        }
    }

    /**
     * Checks to see if the PORTAL precedent is valid and should have the url stub included
     * @param portal the portal precedent to validate
     * @return true if the given portal is valid, false otherwise
     */
    boolean shouldIncludePortalPrecedentUrlStub(Portal portal) {
        // Requires a portal with publish info that is published or republished and has a stored
        // stub; any missing piece excludes it from the map.
        return portal != null
                && portal.getPublishInfo() != null
                && portal.getPublishInfo().isPortalPublishedOrRepublished()
                && portal.getPublishInfo().getLastComputedUrlStub() != null;
    }

    /**
     * Collects the RECORD_TYPE precedents and passes them to the retriever, whose map goes into
     * the configuration.
     */
    private Map<String, String> getRecordTypeUuidToPrimaryKeyIdentifierMap(PortalExportData portalExportData) {
        List<TypedUuid> precedentRecordTypes = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.RECORD_TYPE);
        return primaryKeyIdentifierRetriever.getPrimaryKeyIdentifiers(precedentRecordTypes);
    }

    /**
     * Adds logo_image only when primary navigation is configured, and assumes the render options
     * exist in that case, as publishPortalInternal checks. A missing logo version throws
     * InvalidContentException.
     */
    @SuppressFBWarnings("PATH_TRAVERSAL_IN")
    void addPortalNavigationAssets(Map<String, File> assetMap, ContentService contentService,
                                   boolean isPrimaryNavigationConfigured, NavigationConfiguration navigationConfiguration)
            throws InvalidContentException, InvalidVersionException, PrivilegeException, AppianStorageException {
        if (isPrimaryNavigationConfigured) {
            final String logoUuid = navigationConfiguration.getPrimaryNavigationRenderOptions().getLogoUuid();
            final String logoUuidOrDefault = getEffectiveLogoUuid(logoUuid);

            // Resolves the logo through getVersionId with the current version, unlike the favicon
            // and app icon, which use getIdByUuid.
            final Long logoDocId = contentService.getVersionId(logoUuidOrDefault, ContentConstants.VERSION_CURRENT);
            if (logoDocId == null) {
                throw new InvalidContentException("The logo with UUID=" + logoUuidOrDefault + " could not be found.");
            }
            final Document logoDocument = contentService.download(logoDocId, ContentConstants.VERSION_CURRENT, false)[0];
            assetMap.put("logo_image", logoDocument.accessAsReadOnlyFile());
        }
    }

    /**
     * An empty or null logo uuid falls back to the default sites logo content.
     */
    String getEffectiveLogoUuid(String logoUuid) {
        return Strings.isNullOrEmpty(logoUuid)
                ? "SYSTEM_CONTENT_SITES_DEFAULT_LOGO"
                : logoUuid;
    }

    /**
     * Turns a null image into an empty string before it is passed to PAS create and update calls.
     */
    private String getCustomServerlessSailImage(PortalDto portalDto) {
        return portalDto.getCustomServerlessSailImage() != null ? portalDto.getCustomServerlessSailImage() : "";
    }

    /**
     * Clear the most recent error for a portal.
     *
     * @param portalUuid The portal UUID.
     */
    void clearMostRecentError(String portalUuid) {
        // Persists a null error for the portal through the shared helper.
        PortalReactionHelpers.persistError(portalUuid, null, portalService);
    }

    /**
     * Creates an empty temp file in the default temp directory; the fail whale path deletes it
     * after publishing.
     */
    File getFailWhaleFile() throws IOException {
        return File.createTempFile("fail_whale_empty", ".tmp");
    }
}
