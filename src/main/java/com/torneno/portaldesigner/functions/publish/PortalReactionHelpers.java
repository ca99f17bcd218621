/*
 * Supports portal publishing and republishing. It turns branding dictionaries into plain maps and
 * assembles a portal configuration map through a fluent builder. It builds the failure result map
 * for a publish and can store the error JSON on the portal's publish info. It also walks the IA
 * design-object graph both ways: precedent walks start from a portal and repeat precedent queries
 * round by round until no new object appears, recording in each precedent's PrecedentInfo the
 * objects that depend on it. The dependent walk starts from changed objects and repeats dependent
 * queries until every downstream portal is reached, and small helpers build dotted metric keys
 * from the string constants and record them.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.ObjectDependents;
import com.torneno.ix.analysis.index.ObjectPrecedents;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.plugins.ContainerManager;
import com.torneno.plugins.PluginIdentificationModule;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PrecedentInfo;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSerializer;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.messaging.AffectedPortalsInfo;
import com.torneno.portaldesigner.searchserver.AffectedPortals;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.publicportal.constants.PortalConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.type.cdt.value.PortalPublishInfoDto;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functionality shared by portal publishing and republishing.
 */
public final class PortalReactionHelpers {

    private static final Logger LOG = LoggerFactory.getLogger(PortalReactionHelpers.class);
    /**
     * Key in the branding dictionary whose value is a nested dictionary; getAssetDocId and
     * isPwaEnabled look up their entries inside it rather than at the top level.
     */
    public static final String CONFIGURATIONS_KEY = "configurations";
    public static final String FAVICON_DOC_ID_KEY = "favicon";
    /**
     * ERROR_MESSAGE, SUCCESS, IS_FAIL_WHALE and PORTAL_PUBLISH_INFO name the four entries of the
     * map built by createErrorMapFromErrorCode and createErrorFailWhaleMapFromErrorCode, where
     * SUCCESS is always Value.FALSE.
     */
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String SUCCESS = "success";
    public static final String APPICON_DOC_ID_KEY = "appIcon";
    public static final String PWA_ENABLED_KEY = "pwaEnabled";
    public static final String PORTAL_PUBLISH_INFO = "portalPublishInfo";
    public static final String IS_FAIL_WHALE = "isFailWhale";

    // metrics constants
    public static final String METRIC_COMPONENT_REPUBLISH = "republish";
    /**
     * Metric key components: buildMetricsKeyFromComponents joins any of these with dots, and
     * getPublishStatus and getSuccessStatus each pick one of a pair of them from a boolean.
     */
    public static final String METRIC_COMPONENT_PUBLISH = "publish";
    public static final String METRIC_COMPONENT_FAILURE = "failure";
    public static final String METRIC_COMPONENT_SUCCESS = "success";
    public static final String METRIC_COMPONENT_SERVICE_ACCOUNT = "serviceAccount";
    public static final String METRIC_COMPONENT_SERVICE_ACCOUNT_MISSING_ERROR = "missing";
    public static final String METRIC_COMPONENT_INSUFFICIENT_SERVICE_ACCOUNT_PERMISSIONS_ERROR = "insufficientPermission";
    public static final String METRIC_COMPONENT_USER_CANNOT_EDIT_PORTAL = "userCannotEditPortal";
    public static final String METRIC_COMPONENT_PUBLISH_INFO_NOT_FOUND = "publishInfoNotFound";
    public static final String METRIC_COMPONENT_ASSETS_NOT_FOUND = "assetsNotFound";
    public static final String METRIC_COMPONENT_API_KEY_FAILURE = "apiKeyGenFailure";
    public static final String METRIC_COMPONENT_DB_UPDATE_FAILURE = "databaseUpdateFailure";
    public static final String METRIC_COMPONENT_PRECEDENT_EXPORT_FAILURE = "precedentExportFailure";
    public static final String METRIC_COMPONENT_SERVICE_ERROR = "serviceError";
    public static final String METRIC_COMPONENT_SERVICE_ACCOUNT_PROVIDED = "provided";
    public static final String METRIC_COMPONENT_SERVICE_ACCOUNT_NOT_PROVIDED = "notProvided";

    // Fail Whale Metrics
    public static final String METRIC_COMPONENT_LARGE_BUNDLE_SIZE_ERROR = "largeBundleSize";
    /**
     * getIsFailWhale maps true to publishedWithErrors and false to publishPrevented.
     */
    public static final String METRIC_COMPONENT_FAIL_WHALE_SUCCESS = "publishedWithErrors";
    public static final String METRIC_COMPONENT_FAIL_WHALE_FAILURE = "publishPrevented";

    /**
     * Every member is static apart from the nested builder, so the private constructor keeps
     * instances from being created.
     */
    private PortalReactionHelpers() {
        // utility class
    }

    /**
     * Converts recursively: a value whose type is MAP becomes a nested HashMap built by the same
     * method, and every other value is stored as its toString() form. Numbers and booleans
     * therefore arrive as strings; for example a dictionary {a: 1, b: {c: true}} becomes {a="1",
     * b={c="true"}} when the values print that way.
     */
    static Map<String, Object> dictionaryToMap(ImmutableDictionary dictionary) {
        Map<String, Object> map = new HashMap<>();
        dictionary.forEach((key, value) -> {
            if (Type.MAP.isType(value.getType())) {
                map.put(key, dictionaryToMap((ImmutableDictionary) value.getValue()));
            } else {
                map.put(key, value.toString());
            }
        });
        return map;
    }

    /**
     * Reads a long from the nested configurations dictionary under the given key and falls back to
     * Long value -2147483648 (Integer.MIN_VALUE widened) when either the configurations entry or
     * the key is absent, so a caller has to compare against that value rather than null.
     */
    private static long getAssetDocId(ImmutableDictionary branding, String key) {
        Value configurationsValue = branding.get(CONFIGURATIONS_KEY);
        if (configurationsValue == null) {
            // sentinel for a missing asset
            return -2147483648L;
        }
        ImmutableDictionary configurations = (ImmutableDictionary) configurationsValue.getValue();
        Value assetDocId = configurations.get(key);
        if (assetDocId == null) {
            return -2147483648L;
        }
        return assetDocId.longValue();
    }

    /**
     * Absence at either level means false, so only an explicit pwaEnabled value inside
     * configurations can turn the feature on.
     */
    static boolean isPwaEnabled(ImmutableDictionary branding) {
        Value configurationsValue = branding.get(CONFIGURATIONS_KEY);
        if (configurationsValue == null) {
            return false;
        }
        ImmutableDictionary configurations = (ImmutableDictionary) configurationsValue.getValue();
        Value pwaEnabledValue = configurations.get(PWA_ENABLED_KEY);
        if (pwaEnabledValue == null) {
            return false;
        }

        return pwaEnabledValue.booleanValue();
    }

    /**
     * Wraps the error code, the message parameters, the type and the optional extra info into a
     * PublishingError. It optionally stores that error on the portal, then returns a MAP value
     * with success false, the fail-whale flag, the message translated for the given locale, and
     * the publish info as a value.
     */
    static Value<ImmutableDictionary> createErrorMapFromErrorCode(boolean persistError, PortalService portalService, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry, String portalUuid, Locale locale, PublishingError.ErrorType type, PortalPublishInfoDto portalPublishInfoDto, Map<String, String> errorInfoMap, ErrorCode errorCode, String... errorMsgParameters) {
        PublishingError error = new PublishingError(
                errorCode,
                Arrays.asList(errorMsgParameters),
                type,
                errorInfoMap);

        // Storing happens before the result map is built; persistError catches and logs its own
        // failures, so a database problem never keeps this method from returning the error map.
        if (persistError) {
            persistError(portalUuid, error, portalService);
        }

        // Only CONFIGURATION errors are flagged as fail whale; every other ErrorType produces
        // isFailWhale false in the result.
        boolean isFailWhale = type == PublishingError.ErrorType.CONFIGURATION;
        // A missing publish info DTO is passed on as a null value for PORTAL_PUBLISH_INFO instead
        // of being converted.
        Value portalPublishInfoDtoValue = portalPublishInfoDto == null ? null : portalPublishInfoDto.toValue();

        return Type.MAP.valueOf(ImmutableDictionary.of(
                SUCCESS, Value.FALSE,
                IS_FAIL_WHALE, Type.getBooleanValue(isFailWhale),
                ERROR_MESSAGE, Type.STRING.valueOf(error.getTranslatedText(locale, publishingErrorTransformerRegistry)),
                PORTAL_PUBLISH_INFO, portalPublishInfoDtoValue));
    }

    static Value<ImmutableDictionary> createErrorMapFromErrorCode(boolean persistError, PortalService portalService, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry, String portalUuid, Locale locale, PublishingError.ErrorType type, PortalPublishInfoDto portalPublishInfoDto, ErrorCode errorCode, String... errorMsgParameters) {
        // Same as the overload above with no extra error info, which reaches the PublishingError
        // constructor as null.
        return createErrorMapFromErrorCode(persistError, portalService, publishingErrorTransformerRegistry, portalUuid, locale, type, portalPublishInfoDto, null, errorCode, errorMsgParameters);
    }

    /**
     * Variant for an already built PublishingError: the fail-whale flag and the translated message
     * come from that object, and the result has the same four entries as
     * createErrorMapFromErrorCode.
     */
    static Value<ImmutableDictionary> createErrorFailWhaleMapFromErrorCode(boolean persistError, PortalService portalService, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry, String portalUuid, Locale locale, PortalPublishInfoDto portalPublishInfoDto, PublishingError publishingError) {
        if (persistError) {
            persistError(portalUuid, publishingError, portalService);
        }

        boolean isFailWhale = publishingError.getType() == PublishingError.ErrorType.CONFIGURATION;
        Value portalPublishInfoDtoValue = portalPublishInfoDto == null ? null : portalPublishInfoDto.toValue();

        return Type.MAP.valueOf(ImmutableDictionary.of(
                SUCCESS, Value.FALSE,
                IS_FAIL_WHALE, Type.getBooleanValue(isFailWhale),
                ERROR_MESSAGE, Type.STRING.valueOf(publishingError.getTranslatedText(locale, publishingErrorTransformerRegistry)),
                PORTAL_PUBLISH_INFO, portalPublishInfoDtoValue));
    }

    /**
     * Serializes the error to JSON and stores it as the most recent error on the portal's publish
     * info; a null error stores null JSON.
     */
    static void persistError(String portalUuid, PublishingError error, PortalService portalService) {
        // Declared outside the try so the catch block can include it in the log; if serialization
        // itself throws, the logged text is still null.
        String errorJson = null;
        try {
            errorJson = error == null ? null : new PublishingErrorSerializer().toJson(error);

            // effectively final copy for use in the lambda
            String finalErrorJson = errorJson;

            // The lambda runs against the portal's publish info record and sets only the most
            // recent error JSON field.
            portalService.updatePublishInfo(portalUuid, p -> p.setMostRecentErrorJson(finalErrorJson), true);
        } catch (Exception e) {
            // Any exception from serializing or updating is logged with the portal UUID and
            // swallowed, so callers never see a failure from this method.
            LOG.error(String.format("Failed to persist Portal publishing error information to the DB. Portal UUID=\"%1$s\" and intended error text was \"%2$s\"", portalUuid, errorJson), e);
        }
    }

    /**
     * Helper class that builds the map representation of a portal configuration.
     */
    public static class PortalConfigurationBuilder {
        /**
         * One map per builder instance; each setter writes into it and build hands back this same
         * map.
         */
        private final Map<String, Object> configuration = new HashMap<>();

        public PortalConfigurationBuilder branding(ImmutableDictionary branding) {
            // Branding is stored as the plain nested map from dictionaryToMap, so all of its leaf
            // values end up as strings.
            configuration.put("branding", PortalReactionHelpers.dictionaryToMap(branding));
            return this;
        }

        public PortalConfigurationBuilder serviceAccountUuid(String serviceAccountUuid) {
            // Optional setters like this one skip null or empty strings, so the key is absent from
            // the configuration rather than present with an empty value.
            if (!Strings.isNullOrEmpty(serviceAccountUuid)) {
                configuration.put("service_account_uuid", serviceAccountUuid);
            }
            return this;
        }

        public PortalConfigurationBuilder apiKey(String apiKey) {
            if (!Strings.isNullOrEmpty(apiKey)) {
                configuration.put("api_key", apiKey);
            }
            return this;
        }

        public PortalConfigurationBuilder captcha(Map<String, Object> captcha) {
            if (captcha != null) {
                configuration.put("captcha", captcha);
            }
            return this;
        }

        public PortalConfigurationBuilder maxUploadSize(int maxUploadSize) {
            // Setters without a guard always write their key, including null values for object
            // arguments, which the HashMap accepts.
            configuration.put("max_upload_size", maxUploadSize);
            return this;
        }

        public PortalConfigurationBuilder isCommunityEditionSite(boolean isCommunityEditionSite) {
            configuration.put("is_community_edition_site", isCommunityEditionSite);
            return this;
        }

        public PortalConfigurationBuilder localeName(String localeName) {
            configuration.put("locale", localeName);
            return this;
        }

        public PortalConfigurationBuilder calendarID(String calendarID) {
            configuration.put("calendar_id", calendarID);
            return this;
        }

        public PortalConfigurationBuilder timezoneID(String timezoneID) {
            configuration.put("timezone_id", timezoneID);
            return this;
        }

        public PortalConfigurationBuilder serviceAccountName(String name) {
            if (!Strings.isNullOrEmpty(name)) {
                configuration.put("service_account_name", name);
            }
            return this;
        }

        public PortalConfigurationBuilder pdoName(String name) {
            if (!Strings.isNullOrEmpty(name)) {
                configuration.put("pdo_name", name);
            }
            return this;
        }

        public PortalConfigurationBuilder featureToggles(Map<String, Boolean> featureToggles) {
            // Stores the caller's map itself; later changes the caller makes to it show up in the
            // configuration.
            configuration.put("feature_toggles", featureToggles);
            return this;
        }

        public PortalConfigurationBuilder platformIds(Map<String, Long> platformIds) {
            configuration.put("platformIds", platformIds);
            return this;
        }

        public PortalConfigurationBuilder hostname(String hostname) {
            if (!Strings.isNullOrEmpty(hostname)) {
                configuration.put("hostname", hostname);
            }
            return this;
        }

        public PortalConfigurationBuilder portalUuid(String portalUuid) {
            if (!Strings.isNullOrEmpty(portalUuid)) {
                configuration.put("portalUuid", portalUuid);
            }
            return this;
        }

        public PortalConfigurationBuilder precedentPortalUuidToUrlStubMap(Map<String, String> precedentPortalUuidToUrlStubMap) {
            configuration.put("precedent_portal_url_stub_map", precedentPortalUuidToUrlStubMap);
            return this;
        }

        public PortalConfigurationBuilder recordTypeUuidToPrimaryKeyIdentifierMap(Map<String, String> recordTypeUuidToPrimaryKeyIdentifierMap) {
            configuration.put("record_type_pk_identifier_map", recordTypeUuidToPrimaryKeyIdentifierMap);
            return this;
        }

        public PortalConfigurationBuilder supportedLocales(Set<String> enabledLocales) {
            configuration.put("enabled_locales", enabledLocales);
            return this;
        }

        public PortalConfigurationBuilder allowedOrigins(Set<String> allowedOrigins) {
            configuration.put("allowed_origins", allowedOrigins);
            return this;
        }

        public Map<String, Object> build() {
            // Returns the live internal map without copying, so calling more setters after build
            // changes a map that was already handed out.
            return this.configuration;
        }
    }

    /**
     * Reads the precedents of a portal from the affected portals search service. Data stores among them
     * get their dependents from IA, restricted to the objects found for the portal.
     *
     * @return Map from TypedUuid of each precedent to its PrecedentInfo
     */
    public static Map<TypedUuid, PrecedentInfo> getInterfaceAndPrecedentsFromAffectedPortalsCacheGivenPortalUuid(String portalUuid, DesignObjectSearchService designObjectSearchService, AffectedPortalsSearchService affectedPortalsSearchService) {
        // get portal precedents from affected portals table
        Set<AffectedPortals> precedentsFromAffectedPortals = affectedPortalsSearchService.getAffectedPortalsByPortalUuids(Collections.singleton(portalUuid));
        // Only the TypedUuids are kept here; this set is later used to trim each data store's IA
        // dependents down to the objects that belong to this portal.
        Set<TypedUuid> typedUuidsOfPrecedentsFromAffectedPortals = precedentsFromAffectedPortals.stream().map(AffectedPortals::getTypedUuid).collect(Collectors.toSet());

        // Every precedent gets an entry, but only data stores receive dependents; all other
        // precedents keep an empty PrecedentInfo.
        Map<TypedUuid, PrecedentInfo> precedentsToInfo = new HashMap<>(precedentsFromAffectedPortals.size());

        // datastores are handled separately: their dependents are loaded from IA
        Set<TypedUuid> dataStoresInPortalPrecedentTree = typedUuidsOfPrecedentsFromAffectedPortals.stream().filter(t -> t.getType().equals(IaType.DATA_STORE)).collect(Collectors.toSet());
        Map<TypedUuid, ObjectDependents> dataStoresToDependents = new HashMap<>();
        // The IA lookup is skipped when no data store is among the precedents, leaving the empty
        // map so the lookups in the loop below all return null.
        if (!dataStoresInPortalPrecedentTree.isEmpty()) {
            dataStoresToDependents = designObjectSearchService.getDependents(dataStoresInPortalPrecedentTree);
        }
        for (AffectedPortals portalPrecedent : precedentsFromAffectedPortals) {
            TypedUuid portalPrecedentTypedUuid = portalPrecedent.getTypedUuid();
            // computeIfAbsent merges several AffectedPortals rows that carry the same TypedUuid
            // into one PrecedentInfo.
            PrecedentInfo precedentInfo = precedentsToInfo.computeIfAbsent(portalPrecedentTypedUuid, ignore -> new PrecedentInfo());
            ObjectDependents objectDependentsIfDataStore = dataStoresToDependents.get(portalPrecedentTypedUuid);
            // A non-null entry means the precedent is a data store. For example, if data store D
            // has IA dependents {R1, X} and the portal's precedents are {D, R1}, D's info records
            // only R1.
            if (objectDependentsIfDataStore != null) {
                // Datastores record their actual dependents from IA, not the dependents stored within the affected portals cache
                Set<TypedUuid> dependentsOfDataStore = objectDependentsIfDataStore.getAllTypedUuids()
                        .stream().filter(typedUuidsOfPrecedentsFromAffectedPortals::contains).collect(Collectors.toSet());
                dependentsOfDataStore.forEach(precedentInfo::addDependent);
            }
        }
        return precedentsToInfo;
    }

    /**
     * Given a portal uuid, call methods from IA to get the precedents tree of the portal,
     * including the control panel tier items of any control panels found and their precedents.
     *
     * @return Map from TypedUuid of each portal associated object to its PrecedentInfo
     */
    public static Map<TypedUuid, PrecedentInfo> getInterfaceAndPrecedentsFromIAGivenPortalUuid(String portalUuid, DesignObjectSearchService designObjectSearchService) {
        // The tracing span closes through try-with-resources however the method exits, including
        // when an IA call throws.
        try (final CloseableSpan iaSpan = TracingHelper.createCloseableSpan(
                "PortalReactionHelpers_getInterfaceAndPrecedentsGivenPortalUuid")) {
            // The portal itself seeds the traversal, so it appears as a key in the result
            // alongside its precedents.
            TypedUuid portalTypedUuid = new TypedUuid(IaType.PORTAL, portalUuid);

            // First load all the portal precedents
            Map<TypedUuid, PrecedentInfo> portalAndPrecedentsFromIA = getObjectsAndPrecedentsFromIA(Set.of(portalTypedUuid), designObjectSearchService);

            // Filter to get all control panels from the portals precedents
            Set<TypedUuid> controlpanels = portalAndPrecedentsFromIA.keySet().stream().filter(t -> t.getType().equals(IaType.CONTROL_PANEL)).collect(Collectors.toSet());

            // Filter dependents to all cptis of the above control panel
            Map<TypedUuid, ObjectDependents> controlPanelDependents = designObjectSearchService.getDependentsFiltered(controlpanels, Set.of(IaType.CONTROL_PANEL_TIER_ITEM));

            // Load all cptis and their precedents
            Set<TypedUuid> cptisToLoad = new HashSet<>();
            for (Map.Entry<TypedUuid, ObjectDependents> objectDependentsEntry : controlPanelDependents.entrySet()) {
                // Keeps only CONTROL_PANEL_TIER_ITEM entries from each control panel's dependents,
                // and the set merges tier items shared by several panels.
                cptisToLoad.addAll(objectDependentsEntry.getValue().getAllTypedUuids().stream().filter((typedUuid -> typedUuid.getType().equals(IaType.CONTROL_PANEL_TIER_ITEM))).collect(Collectors.toSet()));
            }

            // A second traversal starts from the tier items. putAll replaces the PrecedentInfo of
            // any object found by both traversals with the one from this second pass, so
            // dependents recorded for it during the first pass are not kept.
            portalAndPrecedentsFromIA.putAll(getObjectsAndPrecedentsFromIA(cptisToLoad, designObjectSearchService));

            return portalAndPrecedentsFromIA;
        }
    }

    /**
     * Given a portal uuid, call methods from IA to get all the component plugin precedents of the portal.
     * Only plugins are returned in this collection.
     *
     * @return Map from TypedUuid representing component plugins to the PrecedentInfo
     */
    public static Map<TypedUuid, PrecedentInfo> getComponentPluginPrecedentsFromIAGivenPortalUuid(String portalUuid, DesignObjectSearchService designObjectSearchService) {
        // Runs the full portal traversal, including control panel tier items, inside its own span,
        // then filters the result down to component plugins.
        try (final CloseableSpan iaSpan = TracingHelper.createCloseableSpan(
                "PortalReactionHelpers_getComponentPluginPrecedentsFromIAGivenPortalUuid")) {
            // get all portal precedents, which includes interface
            Map<TypedUuid, PrecedentInfo> allPortalPrecedents = getInterfaceAndPrecedentsFromIAGivenPortalUuid(portalUuid, designObjectSearchService);

            return getComponentPluginPrecedentsFromPortalPrecedents(allPortalPrecedents);
        }
    }

    /**
     * Get the component plugin precedents of the portal, given a collection of all portal precedents to filter.
     *
     * @return Map from TypedUuid representing component plugins to the PrecedentInfo
     */
    public static Map<TypedUuid, PrecedentInfo> getComponentPluginPrecedentsFromPortalPrecedents(Map<TypedUuid, PrecedentInfo> portalPrecedents) {
        // The result shares the PrecedentInfo objects of the input map; the input map itself is
        // not modified.
        Map<TypedUuid, PrecedentInfo> componentPluginPrecedents = new HashMap<>();
        // retain only component plugins
        PluginAccessor pluginAccessor = ContainerManager.getInstance().getPluginAccessor();

        for (Map.Entry<TypedUuid, PrecedentInfo> precedentEntry : portalPrecedents.entrySet()) {
            // some portal precedents are not plugins, so we must check
            TypedUuid precedentTypedUuid = precedentEntry.getKey();
            if (IaType.PLUGIN.equals(precedentTypedUuid.getType())) {
                // The plugin is looked up by the UUID of the TypedUuid through the plugin accessor
                // of the global container.
                Plugin plugin = pluginAccessor.getPlugin(precedentTypedUuid.getUuid());

                // Objects of type PLUGIN that are not component plugins are dropped, so such
                // plugins appear neither here nor in getNonPluginPrecedentsFromPortalPrecedents.
                if (PluginIdentificationModule.isComponentPlugin(plugin)) {
                    componentPluginPrecedents.put(precedentEntry.getKey(), precedentEntry.getValue());
                }
            }
        }

        return componentPluginPrecedents;
    }

    /**
     * Get all non-plugin precedents of a portal, given a collection of all portal precedents.
     *
     * @return Map from TypedUuid representing non-plugin precedents to the PrecedentInfo
     */
    public static Map<TypedUuid, PrecedentInfo> getNonPluginPrecedentsFromPortalPrecedents(Map<TypedUuid, PrecedentInfo> portalPrecedents) {
        Map<TypedUuid, PrecedentInfo> nonPluginPrecedents = new HashMap<>();

        for (Map.Entry<TypedUuid, PrecedentInfo> precedentEntry : portalPrecedents.entrySet()) {
            // some portal precedents are not plugins, so we must check
            TypedUuid precedentTypedUuid = precedentEntry.getKey();
            // Selection is by IaType alone, with no plugin lookup, so every object whose type is
            // not PLUGIN is kept.
            if (!IaType.PLUGIN.equals(precedentTypedUuid.getType())) {
                nonPluginPrecedents.put(precedentEntry.getKey(), precedentEntry.getValue());
            }
        }

        return nonPluginPrecedents;
    }

    /**
     * Given a starting collection of objects, get all objects and their precedents from IA search. This function
     * repeatedly traverses all objects that appear in the precedent trees until no new objects are found.
     *
     * @param objectTypedUuids The starting collection of objects
     * @return Map from TypedUuid of all included objects to their PrecedentInfo object.
     */
    private static Map<TypedUuid, PrecedentInfo> getObjectsAndPrecedentsFromIA(Set<TypedUuid> objectTypedUuids, DesignObjectSearchService designObjectSearchService) {
        // Each key is an object found so far, mapped to the objects found to depend on it.
        Map<TypedUuid, PrecedentInfo> precedentsToInfo = new HashMap<>();
        Set<TypedUuid> objectsAlreadyTraversed = new HashSet<>();
        // Start objects get an empty PrecedentInfo up front, so they appear in the result even
        // when nothing depends on them.
        objectTypedUuids.stream().forEach(objectTypedUuid -> precedentsToInfo.put(objectTypedUuid, new PrecedentInfo()));
        long depth = 0;
        // Breadth-first frontier: each loop pass queries the precedents of every object in it with
        // one IA call.
        Set<TypedUuid> objectsThatNeedTraversing = objectTypedUuids;
        while (!objectsThatNeedTraversing.isEmpty()) {
            depth++;

            // Only precedents of the supported types, reached through the included breadcrumbs,
            // are returned, which limits how far the walk spreads.
            Map<TypedUuid, ObjectPrecedents> filteredPrecedentsMap = designObjectSearchService.getPrecedentsFilteredWithIncludedBreadcrumbs(objectsThatNeedTraversing, PortalConstants.SUPPORTED_PRECEDENT_TYPES, PortalConstants.INCLUDED_PRECEDENT_BREADCRUMBS);
            // Marking the frontier as traversed before the new frontier is computed keeps an
            // object from being queried twice, even when the graph contains cycles.
            objectsAlreadyTraversed.addAll(objectsThatNeedTraversing);
            // Given filteredPrecedentsMap, populate precedentsToInfo with all objects and their dependents
            filteredPrecedentsMap.forEach(((object, precedents) -> {
                ImmutableSet<TypedUuid> allTypedUuids = precedents.getAllTypedUuids();
                allTypedUuids.forEach(precedent -> {
                    PrecedentInfo precedentInfo = precedentsToInfo.computeIfAbsent(precedent, ignore -> new PrecedentInfo());
                    // An object reached from several dependents collects all of them; for example,
                    // if A and B both have precedent C, C's PrecedentInfo holds both A and B.
                    precedentInfo.addDependent(object);
                });
            }));

            // The new frontier is every known object not yet traversed. Starting from {P} with
            // P→{A,B}, A→{C}, B→{C} and C with none, the frontiers are {P}, {A,B}, {C} and then
            // empty, giving depth 3.
            objectsThatNeedTraversing = Sets.difference(precedentsToInfo.keySet(), objectsAlreadyTraversed);

        }
        TracingHelper.setTag("precedentsSearchDepth", depth);
        // The traversed set includes the start objects, so this count is at least the number of
        // start objects.
        TracingHelper.setTag("numberOfPrecedentsFound", objectsAlreadyTraversed.size());
        return precedentsToInfo;
    }

    /**
     * Given a collection of TypedUuids (documents or connected systems), find all portals that have
     * any of them as an immediate precedent.
     *
     * @param typedUuidSet
     * @return the affected portals and the uuids of the portals to publish
     */
    public static AffectedPortalsInfo getAffectedPortalsInfoFromNonInterfaceDirectPrecedents(Set<TypedUuid> typedUuidSet, DesignObjectSearchService designObjectSearchService) {
        // Only DOCUMENT and CONNECTED_SYSTEM entries are considered; all other types in the input
        // are ignored.
        Set<TypedUuid> changedDocumentsAndConnectedSystemTypedUuids = typedUuidSet.stream()
                .filter((typedUuid -> typedUuid.getType().equals(IaType.DOCUMENT) || (typedUuid.getType().equals(IaType.CONNECTED_SYSTEM))))
                .collect(Collectors.toSet());

        Set<String> portalsToPublishSet = new HashSet<>();
        Set<AffectedPortals> affectedPortalsSet = new HashSet<>();


        // If no changed docs or connected systems, don't look up dependents
        if (!changedDocumentsAndConnectedSystemTypedUuids.isEmpty()) {
            // Get dependents of changed docs and connected systems
            Map<TypedUuid, ObjectDependents> dependents = designObjectSearchService.getDependents(changedDocumentsAndConnectedSystemTypedUuids);

            // For each dependent, if the dependent is a portal, collect the portal
            for (Map.Entry<TypedUuid, ObjectDependents> dependentsMapEntry : dependents.entrySet()) {
                // Only immediate dependents are examined, so a portal that reaches the changed
                // object only through some intermediate object is not found here.
                Set<TypedUuid> portalsAsImmediateDependents = dependentsMapEntry.getValue().getAllTypedUuids().stream()
                        .filter((typedUuid) -> typedUuid.getType().equals(IaType.PORTAL)).collect(Collectors.toSet());

                // if portals depend on the directly precedent changed object, mark them for publishing
                if (!portalsAsImmediateDependents.isEmpty()) {
                    // These UUIDs go both into the overall set of portals to publish and into one
                    // AffectedPortals entry that ties the changed object to the portals depending
                    // on it directly.
                    Set<String> affectedPortalUuids = portalsAsImmediateDependents.stream().map(TypedUuid::getUuid).collect(Collectors.toSet());
                    portalsToPublishSet.addAll(affectedPortalUuids);
                    String designObjectUuid = dependentsMapEntry.getKey().getUuid();
                    IaType designObjectType = dependentsMapEntry.getKey().getType();
                    affectedPortalsSet.add(new AffectedPortals(designObjectUuid, designObjectType, affectedPortalUuids));
                }
            }
            // The third argument is always an empty map in this method, whether or not any portal
            // was found.
            return new AffectedPortalsInfo(affectedPortalsSet, portalsToPublishSet, Collections.emptyMap());
        }
        // else return empty set
        return new AffectedPortalsInfo(affectedPortalsSet, portalsToPublishSet, Collections.emptyMap());
    }

    /**
     * Repeatedly gets all dependents of a collection of TypedUuids using only supported dependent types.
     *
     * @param pendingPrecedentObjects
     * @param designObjectSearchService
     * @return A set of TypedUuids representing a portal (note that this set will only contain portals, no other TypedUuids can be included in this set)
     */
    public static Set<TypedUuid> getSetOfAffectedPortals(Set<TypedUuid> pendingPrecedentObjects, DesignObjectSearchService designObjectSearchService) {
        // Walks dependents breadth first from the given objects until no new object turns up, and
        // returns every portal met, including any portal in the starting set.
        try (final CloseableSpan iaSpan = TracingHelper.createCloseableSpan("PortalReactionHelpers_getSetOfAffectedPortals")) {
            // Maps each dependent to the first precedent it was reached from;
            // logAffectedPortalDependents follows these links back to rebuild how a portal was
            // reached.
            Map<TypedUuid, TypedUuid> precedentMap = new HashMap<>();
            // A copy is needed because pendingPrecedentObjects is reassigned on each pass, and the
            // logging step must still know which objects the walk started from.
            Set<TypedUuid> originalPrecedentObjects = new HashSet<>(pendingPrecedentObjects);
            long depth = 0;
            // To avoid duplication
            Set<TypedUuid> dependentObjectsFound = new HashSet<>();
            while (!pendingPrecedentObjects.isEmpty()) {
                depth++;
                // Only dependents of the supported types are followed, so the walk cannot pass
                // through objects of other types.
                Map<TypedUuid, ObjectDependents> dependentsMap = designObjectSearchService.getDependentsFiltered(pendingPrecedentObjects, PortalConstants.SUPPORTED_DEPENDENT_TYPES);
                // TypedUuids included in this map have been traversed, so add to the TypedUuids we've already found in dependent trees
                dependentObjectsFound.addAll(pendingPrecedentObjects);

                addDependentsToPrecedentMap(precedentMap, dependentsMap);

                // Gathers every dependent returned for this pass into one set, merging dependents
                // shared by several precedents.
                Set<TypedUuid> objectsThatMayNeedTraversing = dependentsMap.values().stream().collect(HashSet::new, (result, dependents) -> result.addAll(dependents.getAllTypedUuids()), AbstractCollection::addAll);

                // Anything already visited is dropped from the next frontier, so each object is
                // queried at most once and cycles end the loop.
                pendingPrecedentObjects = Sets.difference(objectsThatMayNeedTraversing, dependentObjectsFound);
            }


            // grab affected portals from the returned results
            Set<TypedUuid> portals = dependentObjectsFound.stream().filter((typedUuid -> typedUuid.getType() == IaType.PORTAL)).collect(Collectors.toSet());

            // Logs only; it does not change the returned set.
            logAffectedPortalDependents(portals, originalPrecedentObjects, precedentMap);

            TracingHelper.setTag("dependentsSearchDepth", depth);
            TracingHelper.setTag("numberOfDependentsFound", dependentObjectsFound.size());
            TracingHelper.setTag("numberOfDependentPortalsFound", portals.size());

            return portals;
        }

    }

    /**
     * The first precedent recorded for a dependent wins because of putIfAbsent. A dependent that
     * already appears as the recorded precedent of another entry is also left without a precedent
     * of its own.
     */
    private static void addDependentsToPrecedentMap(Map<TypedUuid, TypedUuid> precedentMap, Map<TypedUuid, ObjectDependents> currentDependentsMap) {
        // add each dependent to the precedent map with the value being the precedent
        for (Map.Entry<TypedUuid, ObjectDependents> dependentsEntry : currentDependentsMap.entrySet()) {
            for (TypedUuid typedUuid : dependentsEntry.getValue().getAllTypedUuids()) {
                // containsValue scans every value in the map, so each check costs time in
                // proportion to the map's size.
                if (!precedentMap.containsValue(typedUuid)) {
                    precedentMap.putIfAbsent(typedUuid, dependentsEntry.getKey());
                }
            }
        }

    }

    /**
     * For each portal reached, logs the chain of objects from that portal back to one of the
     * starting objects.
     */
    private static void logAffectedPortalDependents(Set<TypedUuid> portals, Set<TypedUuid> originalPrecedents, Map<TypedUuid, TypedUuid> precedentMap) {
        for (TypedUuid portal : portals) {
            // A portal that was itself a starting object has no chain to report.
            if (originalPrecedents.contains(portal)) {
                continue;
            }
            // get the chain of precedents from the precedentMap
            List<TypedUuid> precedentListForPortal = new ArrayList<>();
            TypedUuid currentUuid = portal;
            // Walks precedent links back toward a starting object. For example, with start {D},
            // D→R and R→P, the map holds {R:D, P:R} and the chain is P, R, D.
            while (currentUuid != null && !originalPrecedents.contains(currentUuid)) {
                precedentListForPortal.add(currentUuid);
                currentUuid = precedentMap.getOrDefault(currentUuid, null);
            }

            // A null here means a link was missing before any starting object was reached.
            if (currentUuid == null) {
                // the chain does not lead back to an original precedent
                LOG.error("Unable to get precedent chain for portal with uuid " + portal.getUuid());
                continue;
            }

            // The starting object that ended the walk is added last, so each logged chain runs
            // from the portal back to its origin.
            precedentListForPortal.add(currentUuid);

            String precedentListStr = precedentListForPortal.stream().map(TypedUuid::toString).collect(Collectors.joining(", "));
            // note the chain may include a portal twice
            LOG.info("Found precedent portal with uuid: " + portal.getUuid() + ". Precedent chain is: " + precedentListStr);
        }
    }

    /**
     * Joins the components with dots; for example publish, failure and missing give
     * "publish.failure.missing". Guava's Joiner without skipNulls throws a NullPointerException on
     * a null component.
     */
    public static String buildMetricsKeyFromComponents(String... keyComponents) {
        return Joiner.on(".").join(keyComponents);
    }

    /**
     * Records the value under the key in the product metrics collector.
     */
    public static void logMetricWithValue(String key, long value) {
        ProductMetricsAggregatedDataCollector.recordData(key, value);
    }

    /**
     * Records the key without a value.
     */
    public static void logMetricWithoutValue(String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    /**
     * Turns a boolean outcome into one of the two metric components: true gives "success" and
     * false gives "failure".
     */
    public static String getSuccessStatus(boolean isSuccess) {
        return isSuccess ? METRIC_COMPONENT_SUCCESS : METRIC_COMPONENT_FAILURE;
    }

    /**
     * true gives "republish" and false gives "publish".
     */
    public static String getPublishStatus(boolean isRepublish) {
        return isRepublish ? METRIC_COMPONENT_REPUBLISH : METRIC_COMPONENT_PUBLISH;
    }

    /**
     * true gives "publishedWithErrors" and false gives "publishPrevented".
     */
    public static String getIsFailWhale(boolean isFailWhale) {
        return isFailWhale ? METRIC_COMPONENT_FAIL_WHALE_SUCCESS : METRIC_COMPONENT_FAIL_WHALE_FAILURE;
    }
}
