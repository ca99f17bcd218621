/*
 * Takes a portal out of publication in four steps. It checks the caller may edit the portal and
 * deletes the deployed webapp through the portal administration service. It then rewrites the
 * stored publish info to an unpublish-requested state and passes the old URL stub to the API key
 * manager's onUnpublishSuccess hook. Every outcome is a Value: either an error map from
 * PortalReactionHelpers or a map with a success flag and the refreshed publish info. The order
 * matters: the URL stub is read before the database update clears it, and the database is touched
 * only after the delete succeeded or the portal already reads as deleted. Each exit records a
 * success or failure product metric when a source key is present.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.portal.persistence.PortalPublishInfo;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.monitoring.PortalPrometheusMetrics;
import com.torneno.portaldesigner.object.PortalDtoConverters;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;
import com.torneno.security.audit.AuditInfo;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.type.cdt.value.PortalDto;
import com.torneno.type.refs.UserRef;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnpublishPortalDesignObjectReaction implements ContextDependentReactionFunction {
    private static final Logger LOG = LoggerFactory.getLogger(UnpublishPortalDesignObjectReaction.class);

    private final PortalAdministrationService portalAdministrationService;
    private final PortalService portalService;
    private final UserService userService;
    /**
     * The supplier is asked for a manager on each successful unpublish rather than once at
     * construction.
     */
    private final PortalApiKeyManagerSupplier portalApiKeyManagerSupplier;
    private final PortalPrometheusMetrics prometheusMetrics;
    private final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry;
    private final SecurityContextProvider securityContextProvider;

    /**
     * Key in the argument dictionary that holds the portal object to unpublish.
     */
    static final String PORTAL_OBJECT_PARAM = "portalObject";
    /**
     * Key under which the success map carries the refreshed publish info.
     */
    static final String PORTAL_PUBLISH_INFO = "portalPublishInfo";
    static final String LOG_MESSAGE_FOR_APIKEY_CLEANUP_FAILURE = "Error cleaning up after successful unpublish";

    public UnpublishPortalDesignObjectReaction(final PortalAdministrationService portalAdministrationService,
                                               final PortalService portalService,
                                               final UserService userService,
                                               final PortalApiKeyManagerSupplier portalApiKeyManagerSupplier,
                                               final PortalPrometheusMetrics prometheusMetrics,
                                               final PublishingErrorTransformerRegistry publishingErrorTransformerRegistry,
                                               final SecurityContextProvider securityContextProvider) {
        this.portalAdministrationService = portalAdministrationService;
        this.portalService = portalService;
        this.userService = userService;
        this.portalApiKeyManagerSupplier = portalApiKeyManagerSupplier;
        this.prometheusMetrics = prometheusMetrics;
        this.publishingErrorTransformerRegistry = publishingErrorTransformerRegistry;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    public String getKey() {
        return "prtl_publish_unpublishPortalReaction";
    }

    @SuppressWarnings("unchecked")
    @Override
    public Value activate(final Value[] args, final AppianScriptContext context) {
        // Only the first argument is read, and it must hold an ImmutableDictionary; any other
        // value type fails the cast with ClassCastException.
        final ImmutableDictionary argMap = (ImmutableDictionary) args[0].getValue();
        final PortalDto portalDto = new PortalDto(argMap.get(PORTAL_OBJECT_PARAM));
        // Calls arriving through activate always carry the manual-publish source key, so their
        // outcome is always counted. Callers of unpublishPortal can pass Optional.empty() to skip
        // product metrics.
        final Optional<String> sourceKeyForMetrics = Optional.of(PortalPublishingManager.MANUAL_PUBLISH_SOURCE_KEY_FOR_METRICS);
        Locale locale = context.getLocale();

        // The permission check runs before any lookup, tracing span or timing. A denied call
        // therefore never reaches the administration service and is not observed in the duration
        // histograms.
        if (!portalService.canCurrentUserEditPortal(portalDto.getId())) {
            logUnpublishResultProductMetric(sourceKeyForMetrics, false);
            return PortalReactionHelpers.createErrorMapFromErrorCode(false, portalService, publishingErrorTransformerRegistry, portalDto.getUuid(), locale, PublishingError.ErrorType.UNPUBLISH, null, ErrorCode.PRTL_UNPUBLISH_USER_ACCESS);
        }

        // The audit username is the name from the current security context, resolved to a user
        // reference later inside updatePublishInfo.
        return unpublishPortal(portalDto, locale, sourceKeyForMetrics, securityContextProvider.get().getName());
    }

    /**
     * Performs no permission check of its own; activate does that before calling it. Wraps the
     * whole unpublish in a tracing span and records two duration histograms from the timings
     * gathered inside.
     */
    public Value unpublishPortal(final PortalDto portalDto,
                                 final Locale locale,
                                 final Optional<String> sourceKeyForMetrics,
                                 final String usernameForAuditLog) {
        try (CloseableSpan parentSpan = TracingHelper.createCloseableSpan(UnpublishPortalDesignObjectReaction.class.getSimpleName())) {
            // The two AtomicLongs are holders that are read only after the measured work returns.
            // The first is handed down so that only the delete call is timed into it.
            AtomicLong pasCallDurationInMillis = new AtomicLong();
            AtomicLong entireUnpublishDurationInMillis = new AtomicLong();
            Value result = prometheusMetrics.measureElapsedMillisAndReturnValue(
                    entireUnpublishDurationInMillis,
                    () -> unpublishPortalInternal(
                            portalDto,
                            locale,
                            sourceKeyForMetrics,
                            pasCallDurationInMillis,
                            usernameForAuditLog
                    )
            );
            prometheusMetrics.getUnpublishReactionDurationInSecondsHistogram().observe(entireUnpublishDurationInMillis.get() / 1000.0);
            // Time outside the delete call equals the total minus the delete time. For example, a
            // total of 1500 ms with a 1200 ms delete observes 0.3 s. If the method returns before
            // the delete, such as when publish info is missing, the delete time stays 0 and the
            // full time counts here.
            prometheusMetrics.getNonPasUnpublishReactionDurationInSecondsHistogram().observe((entireUnpublishDurationInMillis.get() - pasCallDurationInMillis.get()) / 1000.0);
            return result;
        }
    }

    private Value unpublishPortalInternal(final PortalDto portalDto,
                                          final Locale locale,
                                          final Optional<String> sourceKeyForMetrics,
                                          final AtomicLong outputPasCallDurationInMillis,
                                          final String usernameForAuditLog) {
        final String portalUuid = portalDto.getUuid();
        final PortalPublishInfo portalPublishInfo = portalService.getPublishInfoByPortalUuid(portalUuid);
        // Without publish info there is no webapp uuid to delete, so the method fails with the
        // unexpected-error code before any remote call.
        if (portalPublishInfo == null) {
            final String error = String.format("portalPublishInfo not found for portalUuid: %s!", portalUuid);
            LOG.error(error);
            logUnpublishResultProductMetric(sourceKeyForMetrics, false);
            return PortalReactionHelpers.createErrorMapFromErrorCode(false, portalService, publishingErrorTransformerRegistry, portalUuid, locale, PublishingError.ErrorType.UNPUBLISH, null, ErrorCode.PRTL_UNPUBLISH_UNEXPECTED_ERROR);
        }

        // The stub is captured now because updatePublishInfo sets it to null, both in the stored
        // row and on this same object. The API key manager still needs the old value afterwards.
        final String lastComputedUrlStub = portalPublishInfo.getLastComputedUrlStub();
        TracingHelper.setTag(AllowedStringTags.portalUuid, portalDto.getUuid());
        try (CloseableSpan pasCallSpan = TracingHelper.createCloseableSpan(UnpublishPortalDesignObjectReaction.class.getSimpleName() + "_callService")) {
            // deletePortal returns null on success, including when the portal is already deleted,
            // and an error map otherwise. Only this call is timed into
            // outputPasCallDurationInMillis.
            Value errorMap = prometheusMetrics.measureElapsedMillisAndReturnValue(outputPasCallDurationInMillis, () ->
                    deletePortal(portalPublishInfo.getServerlessWebappUuid(), locale, portalUuid));

            if (errorMap != null) {
                logUnpublishResultProductMetric(sourceKeyForMetrics, false);
                return errorMap;
            }
        }

        final PortalPublishInfo updatedPublishInfo;
        // At this point the remote delete has already happened. A failure in updatePublishInfo,
        // which can throw on privileges or a missing row, still returns PRTL_UNPUBLISH_FAIL. The
        // info is re-read from the service rather than taken from the in-memory object.
        try {
            updatePublishInfo(portalPublishInfo, usernameForAuditLog);
            updatedPublishInfo = portalService.getPublishInfoByPortalUuid(portalUuid);
        } catch (final Exception e) {
            LOG.error("Error when updating db after successful unpublish", e);
            logUnpublishResultProductMetric(sourceKeyForMetrics, false);
            return PortalReactionHelpers.createErrorMapFromErrorCode(false, portalService, publishingErrorTransformerRegistry, portalUuid, locale, PublishingError.ErrorType.UNPUBLISH, null, ErrorCode.PRTL_UNPUBLISH_FAIL);
        }

        // A failure in the API key cleanup is only logged. The reaction still reports success
        // because the delete and the database update have both completed.
        try {
            portalApiKeyManagerSupplier.get().onUnpublishSuccess(lastComputedUrlStub);
        } catch (final Exception e) {
            LOG.error(LOG_MESSAGE_FOR_APIKEY_CLEANUP_FAILURE, e);
        }

        logUnpublishResultProductMetric(sourceKeyForMetrics, true);
        return Type.MAP.valueOf(ImmutableDictionary.of(
                        PortalReactionHelpers.SUCCESS, Value.TRUE,
                        PORTAL_PUBLISH_INFO, PortalDtoConverters.toDto(updatedPublishInfo, userService, locale, publishingErrorTransformerRegistry).toValue()
                )
        );
    }

    /**
     * Converts the delete outcome into the caller's contract: null means the portal is gone, and a
     * non-null Value is the error map to return as is.
     */
    private Value deletePortal(String serverlessWebappUuid, Locale locale, String portalUuid) {
        try {
            // Perform the delete
            portalAdministrationService.deletePortal(serverlessWebappUuid);
            return null;
        } catch (Exception e) {
            // A failed delete call counts as success when the portal already reads as DELETED or
            // PENDING_DELETE. In that case the unpublish still goes on to update the database.
            boolean isAlreadyDeleted = isPortalDeleted(serverlessWebappUuid);
            if (isAlreadyDeleted) {
                return null;
            }
            // Log the error and create return error object
            LOG.error("Error during Portal Admin Service delete for Portal UUID: " + portalUuid + " and ServerlessWebappUuid: " + serverlessWebappUuid, e);
            if (e instanceof AppianRuntimeException) {
                AppianRuntimeException appianException = (AppianRuntimeException) e;
                String[] errorCodeArgumentsAsStringArray;
                // If every error-code argument is null, no arguments are passed instead of
                // converting nulls to strings. allMatch on an empty array is true, so an exception
                // with no arguments also yields an empty array. Otherwise the arguments are
                // rendered for the caller's locale.
                if (Arrays.stream(appianException.getErrorCodeArguments()).allMatch(Objects::isNull)) {
                    errorCodeArgumentsAsStringArray = new String[0];
                } else {
                    errorCodeArgumentsAsStringArray = appianException
                            .getErrorCodeArgumentsAsStringArray(locale);
                }
                return PortalReactionHelpers.createErrorMapFromErrorCode(true, portalService, publishingErrorTransformerRegistry, portalUuid, locale, PublishingError.ErrorType.UNPUBLISH, null, appianException.getErrorCode(),
                        errorCodeArgumentsAsStringArray);
            }

            // Any exception that is not this runtime exception type maps to the generic
            // PRTL_UNPUBLISH_FAIL code.
            return PortalReactionHelpers.createErrorMapFromErrorCode(true, portalService, publishingErrorTransformerRegistry, portalUuid, locale, PublishingError.ErrorType.UNPUBLISH, null, ErrorCode.PRTL_UNPUBLISH_FAIL);
        }
    }

    // Check if the Portal is deleted, if there's an error considering that the Portal is not deleted
    public boolean isPortalDeleted(String serverlessWebappUuid) {
        // A null result also counts as not deleted. Only the two statuses DELETED and
        // PENDING_DELETE return true.
        boolean isAlreadyDeleted = false;
        try {
            final PortalDetails portalDetails = portalAdministrationService.getPortal(serverlessWebappUuid);
            if (portalDetails != null && (portalDetails.getStatus() == PortalStatus.DELETED || portalDetails.getStatus() == PortalStatus.PENDING_DELETE)) {
                isAlreadyDeleted = true;
            }
        } catch (final Exception se) {
            // if we hit an error, we will just set this delete as unsuccessful
            isAlreadyDeleted = false;
        }
        return isAlreadyDeleted;
    }

    @VisibleForTesting
    void updatePublishInfo(final PortalPublishInfo portalPublishInfo, final String usernameForAuditLog) throws InsufficientPrivilegesException, ObjectNotFoundException {
        // The lambda edits the row that the service loads and saves. It sets status
        // UNPUBLISH_REQUEST_SENT, clears both URL fields and the last error, and resets both tags
        // to 0. It also stamps the audit info with the resolved user and the current time. The
        // persistence PortalStatus is written fully qualified because the imported PortalStatus is
        // a different type.
        PortalPublishInfo portalPublishInfoReloaded = portalService.updatePublishInfo(portalPublishInfo.getPortalUuid(), portalPublishInfoFromDb -> {
            portalPublishInfoFromDb.setStatus(com.torneno.portal.persistence.PortalStatus.UNPUBLISH_REQUEST_SENT);
            portalPublishInfoFromDb.setLastFullUrl(null);
            portalPublishInfoFromDb.setLastComputedUrlStub(null);
            portalPublishInfoFromDb.setTargetTag(0L);
            portalPublishInfoFromDb.setAppliedTag(0L);
            portalPublishInfoFromDb.setMostRecentErrorJson(null);
            final AuditInfo auditInfo = portalPublishInfoFromDb.getAuditInfo();
            final UserRef userForAuditLog = userService.getUserRef(usernameForAuditLog);
            auditInfo.setUpdatedBy(userForAuditLog);
            auditInfo.setUpdatedTs(new Timestamp(System.currentTimeMillis()));
            portalPublishInfoFromDb.setAuditInfo(auditInfo);
        }, true);

        // The reloaded values are copied onto the caller's object so it matches the stored row.
        // After this copy its URL stub is null, which is why unpublishPortalInternal reads the
        // stub before calling this method.
        portalPublishInfo.setStatus(portalPublishInfoReloaded.getStatus());
        portalPublishInfo.setLastFullUrl(portalPublishInfoReloaded.getLastFullUrl());
        portalPublishInfo.setLastComputedUrlStub(portalPublishInfoReloaded.getLastComputedUrlStub());
        portalPublishInfo.setTargetTag(portalPublishInfoReloaded.getTargetTag());
        portalPublishInfo.setAppliedTag(portalPublishInfoReloaded.getAppliedTag());
        portalPublishInfo.setMostRecentErrorJson(portalPublishInfoReloaded.getMostRecentErrorJson());
        portalPublishInfo.setAuditInfo(portalPublishInfoReloaded.getAuditInfo());
    }

    /**
     * The metric name is the source key plus ".unpublish." plus the result. For example, key "k"
     * with a failure records "k.unpublish.failure". An empty Optional records nothing.
     */
    private void logUnpublishResultProductMetric(final Optional<String> sourceKeyForMetrics, boolean success) {
        if (sourceKeyForMetrics.isPresent()) {
            final String result = success ? "success" : "failure";
            ProductMetricsAggregatedDataCollector.recordData(sourceKeyForMetrics.get() + ".unpublish." + result);
        }
    }
}
