/*
 * Rejects a portal publish when a data store it depends on outside records has a data source key
 * that does not resolve to a connected system. validatePortal selects DATA_STORE precedents that
 * have non-record dependents from the export data. validateNonRecordDataSources loads each store's
 * config as admin, keeps those whose key fails a connected-system lookup, and returns their UUIDs
 * as parameters of PRTL_DATA_SOURCES_CAN_VIEW_ALL. sanitizePublishingError later reloads those
 * UUIDs and reveals to the current user only the data source keys of stores they can view,
 * choosing one of three codes by how many stores are hidden.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSanitizer;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedDataStoreConfig;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.ix.analysis.index.IaType.DATA_STORE;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult.invalidResult;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult.validResult;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.PRTL_DATA_SOURCES;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.PRTL_DATA_SOURCES_CANNOT_VIEW_ANY;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.PRTL_DATA_SOURCES_CAN_VIEW_ALL;
import static com.torneno.suiteapi.content.ContentConstants.VERSION_CURRENT;
import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;

public class DataSourcesValidator implements PortalValidator, PublishingErrorSanitizer {
    private static final Logger LOG = LoggerFactory.getLogger(DataSourcesValidator.class);
    /**
     * The code the sanitizer emits when the viewer can see every invalid store.
     */
    private static final Set<ErrorCode> MOST_PRIVILEGED_ERROR_CODE_SET = singleton(PRTL_DATA_SOURCES_CAN_VIEW_ALL);
    private final DataStoreConfigRepository dataStoreConfigRepository;
    private final SecurityEscalator securityEscalator;
    private final ConnectedSystemService connectedSystemService;
    private final LegacyServiceProvider legacyServiceProvider;

    public DataSourcesValidator(
        DataStoreConfigRepository dataStoreConfigRepository,
        SecurityEscalator securityEscalator,
        ConnectedSystemService connectedSystemService,
        LegacyServiceProvider legacyServiceProvider
    ) {
        this.dataStoreConfigRepository = dataStoreConfigRepository;
        this.securityEscalator = securityEscalator;
        this.connectedSystemService = connectedSystemService;
        this.legacyServiceProvider = legacyServiceProvider;
    }

    @Override
    public PortalValidationResult validatePortal(
        PortalExportData portalExportData,
        PortalDto portalDto,
        boolean isRepublish,
        Optional<String> sourceKeyForMetrics
    ) {
        // Stores that are used only by records are excluded by the predicate, so they never reach
        // the connected-system check.
        List<TypedUuid> nonRecordDataStores = PortalExportDataUtils.listFilteredPrecedentsOfType(
            portalExportData,
            DATA_STORE,
            precedent -> precedent.getValue().hasNonRecordsDependents()
        );

        if (nonRecordDataStores.isEmpty()) {
            return validResult();
        }

        return validateNonRecordDataSources(
            nonRecordDataStores,
            isRepublish,
            sourceKeyForMetrics
        );
    }

    private PortalValidationResult validateNonRecordDataSources(
        List<TypedUuid> nonRecordDataStores,
        boolean isRepublish,
        Optional<String> sourceKeyForMetrics
    ) {
        List<PersistedDataStoreConfig> invalidDataStores;
        try {
            List<String> dataSourcesUsedOutsideRecords = nonRecordDataStores.stream()
                .map(TypedUuid::getUuid)
                .collect(Collectors.toList());
            // Runs as admin so that loading the configs and looking up connected systems is not
            // limited by the publishing user's rights.
            invalidDataStores = securityEscalator.runAsAdminWithException(
                () -> dataSourcesUsedOutsideRecords.stream()
                    .map(this::getPersistedDataStoreConfigFromUuid)
                    .filter(this::isDataSourceNotAConnectedSystem)
                    .collect(Collectors.toList())
            );
        } catch (Exception e) {
            // Any failure, including a missing store raised by
            // getPersistedDataStoreConfigFromUuid, yields PRTL_DATA_STORE and still records the
            // metric.
            LOG.error("Error finding the data store", e);
            logInvalidDataSourceProductMetric(isRepublish, sourceKeyForMetrics);
            return invalidResult(ErrorCode.PRTL_DATA_STORE);
        }

        if (!invalidDataStores.isEmpty()) {
            logInvalidDataSourceProductMetric(isRepublish, sourceKeyForMetrics);
            // UUIDs rather than keys are stored, so the sanitizer can reload each store and check
            // the viewer's permission.
            String[] invalidDataStoreUuids =
                invalidDataStores.stream().map(PersistedDataStoreConfig::getUuid).toArray(String[]::new);
            return invalidResult(ErrorCode.PRTL_DATA_SOURCES_CAN_VIEW_ALL, invalidDataStoreUuids);
        }
        return validResult();
    }

    /**
     * Any exception from the connected-system lookup counts as not a connected system, not only a
     * not-found error.
     */
    private boolean isDataSourceNotAConnectedSystem(PersistedDataStoreConfig dataStore) {
        try {
            String dataSourceKey = dataStore.getDataSourceKey();
            connectedSystemService.getVersion(dataSourceKey, VERSION_CURRENT);
            return false;
        } catch (Exception e) {
            LOG.error("The data source of data store named {} is not configured as a connected system",
                    dataStore.getName(), e);
            return true;
        }
    }

    /**
     * For example, the key "designer" on a republish records
     * "designer.republish.failure.invalidDataSource"; nothing is recorded when the key is absent.
     */
    private void logInvalidDataSourceProductMetric(boolean isRepublish, Optional<String> sourceKeyForMetrics) {
        if (sourceKeyForMetrics.isPresent()) {
            ProductMetricsAggregatedDataCollector.recordData(
                sourceKeyForMetrics.get() +
                    "." +
                    (isRepublish ? "republish" : "publish") +
                    ".failure.invalidDataSource");
        }
    }

    @Override
    public Set<ErrorCode> getMostPrivilegedErrorCodes() {
        return MOST_PRIVILEGED_ERROR_CODE_SET;
    }

    @Override
    public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale) {
        List<String> invalidDataStoreUuids = publishingError.getParams();
        // Configs are reloaded as admin, but canView is called after the escalation block, so
        // visibility is judged outside it.
        List<PersistedDataStoreConfig> invalidDataStores = securityEscalator.runAsAdmin(() -> invalidDataStoreUuids
            .stream()
            .map(this::getPersistedDataStoreConfigFromUuid)
            .collect(Collectors.toList()));

        List<String> visibleInvalidDataSourceKeys = invalidDataStores.stream()
            .filter(this::getCanViewInvalidDataStore)
            .map(PersistedDataStoreConfig::getDataSourceKey)
            .collect(Collectors.toList());

        // For example, 3 invalid stores with 1 visible gives 2 hidden, which selects
        // PRTL_DATA_SOURCES with the visible key and "2".
        int numCannotSee = invalidDataStores.size() - visibleInvalidDataSourceKeys.size();
        String numCannotSeeString = String.valueOf(numCannotSee);
        String visibleDataSourceKeysJoined = String.join(", ", visibleInvalidDataSourceKeys);

        ErrorCode errorCode;
        List<String> params;
        // Empty params also land here, producing CAN_VIEW_ALL with an empty joined string.
        if (numCannotSee == 0) {
            errorCode = PRTL_DATA_SOURCES_CAN_VIEW_ALL;
            params = singletonList(visibleDataSourceKeysJoined);
        } else if (visibleInvalidDataSourceKeys.isEmpty()) {
            errorCode = PRTL_DATA_SOURCES_CANNOT_VIEW_ANY;
            params = singletonList(numCannotSeeString);
        } else {
            errorCode = PRTL_DATA_SOURCES;
            params = asList(visibleDataSourceKeysJoined, numCannotSeeString);
        }
        // The result carries no error info map, unlike the size validator.
        return new PublishingError(errorCode, params, PublishingError.ErrorType.PUBLISH);
    }

    /**
     * Wraps any lookup failure in an unchecked exception so it can propagate out of the stream
     * lambdas.
     */
    private PersistedDataStoreConfig getPersistedDataStoreConfigFromUuid(String dataStoreUuid) {
        try {
            return dataStoreConfigRepository.getVersion(dataStoreUuid, PersistedDataStoreConfig.VERSION_NUMBER_LATEST);
        } catch (Exception e) {
            // This shouldn't happen because the data stores we are looking for should exist as they are dependencies of the portal.
            // This must be a bug in our code if we can't find them. Though, if we can't find them, throw an exception to be safe
            throw new RuntimeException("Data store is not found with uuid " + dataStoreUuid, e);
        }
    }

    /**
     * Invalid content is treated as not viewable, so its key stays hidden and it is counted in the
     * hidden number.
     */
    private boolean getCanViewInvalidDataStore(PersistedDataStoreConfig invalidDataStore) {
        ContentService contentService = legacyServiceProvider.getContentService();
        try {
            return contentService.canView(invalidDataStore.getId());
        } catch (InvalidContentException ex) {
            return false;
        }
    }
}
