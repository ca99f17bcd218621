/*
 * Checks during publishing that the portal's service account can see every document the portal
 * depends on, and later rewrites such failures into messages for the publisher. validatePortal
 * gathers the UUIDs of the document precedents and hands them to validateDocumentAccess. That
 * method first asks PortalValidatorHelper whether an account is specified, then queries the object
 * service as that account and reports every UUID missing from the answer. sanitizePublishingError
 * takes those UUIDs from the error params and queries again in the caller's own context, replacing
 * them with the names the publisher can see plus a count of the rest. Both queries go through
 * queryAosAndReturnProperty.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.data.Dictionary;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSanitizer;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.value.PortalDto;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates document permissions of service account during publishing
 */
public class ServiceAccountDocumentAccessValidator implements PortalValidator, PublishingErrorSanitizer {

    /**
     * This is the one code validateDocumentAccess emits for unreachable documents;
     * sanitizePublishingError also returns it when the publisher can see every listed document.
     */
    private static final Set<ErrorCode> MOST_PRIVILEGED_ERROR_CODE_SET = Collections.singleton(
            ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_ALL);

    private final ExtendedUserService extendedUserService;
    private final AppianObjectService appianObjectService;

    public ServiceAccountDocumentAccessValidator(ExtendedUserService extendedUserService,
                                                 AppianObjectService appianObjectService) {
        this.extendedUserService = extendedUserService;
        this.appianObjectService = appianObjectService;
    }

    @Override
    public PortalValidationResult validatePortal(PortalExportData portalExportData,
                                                 PortalDto portalDto,
                                                 boolean isRepublish,
                                                 Optional<String> sourceKeyForMetrics) {
        // The UUID is not checked here; the helper call in validateDocumentAccess decides how a
        // missing account is treated.
        String serviceAccountUuid = portalDto.getServiceAccountUuid();
        List<TypedUuid> documents = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.DOCUMENT);

        // A portal without document precedents passes even when no service account is set, because
        // the account is only checked when there are documents.
        if (!documents.isEmpty()) {
            // Collecting into a set drops duplicate precedents, so each document is queried and
            // reported once.
            Set<String> documentUuids = documents.stream().map(TypedUuid::getUuid).collect(Collectors.toSet());
            return validateDocumentAccess(documentUuids, serviceAccountUuid, isRepublish, sourceKeyForMetrics);
        }
        return PortalValidationResult.validResult();
    }

    @SuppressWarnings("SameReturnValue")
    PortalValidationResult validateDocumentAccess(Set<String> documentUuids,
                                                  String serviceAccountUuid,
                                                  boolean isRepublish,
                                                  Optional<String> sourceKeyForMetrics) {

        // The helper receives the document count and the account UUID and returns a non-null code
        // when it rejects them; the same code fills both of its code parameters.
        ErrorCode errorCode = PortalValidatorHelper.validateServiceAccountSpecified(
                documentUuids.size(),
                serviceAccountUuid,
                ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT,
                ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT,
                sourceKeyForMetrics,
                isRepublish);
        if (errorCode != null) {
            return PortalValidationResult.invalidResult(errorCode);
        } else {
            // The query below runs as the username, not the UUID.
            String serviceAccount = this.extendedUserService.getUsernameByUuid(serviceAccountUuid);
            Set<String> serviceAccountInaccessibleDocumentUuids = getDocumentUuidsServiceAccountCannotAccess(
                    serviceAccount,
                    documentUuids);
            // The metric is logged once per failing validation, however many documents are
            // unreachable.
            if (!serviceAccountInaccessibleDocumentUuids.isEmpty()) {
                PortalValidatorHelper.logMetricForObjectInaccessibleByServiceAccount(sourceKeyForMetrics,
                        isRepublish);
                // The params hold raw UUIDs; sanitizePublishingError turns them into names later
                // under the publisher's permissions.
                String[] serviceAccountInaccessibleDocumentUuidArray = serviceAccountInaccessibleDocumentUuids.toArray(
                        new String[0]);
                return PortalValidationResult.invalidResult(ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_ALL, serviceAccountInaccessibleDocumentUuidArray);
            }
        }
        return PortalValidationResult.validResult();
    }

    /**
     * Given a service account username, return the list of document UUIDs that the service account does not have access to
     */
    @VisibleForTesting
    Set<String> getDocumentUuidsServiceAccountCannotAccess(String serviceAccount, Set<String> documentUuids) {
        // Run as the service account, the query returns only documents that account can see.
        // Asking for {A, B, C} and getting back A and C leaves {B} as the inaccessible set.
        Set<String> uuidsServiceAccountCanAccess = queryAosAndReturnProperty(documentUuids, "uuid",
                serviceAccount);
        // Guava returns an unmodifiable view backed by documentUuids, which the caller copies out
        // with toArray.
        return Sets.difference(documentUuids, uuidsServiceAccountCanAccess);
    }

    /**
     * Function that takes a set of document UUIDs and returns a list of names corresponding to the UUIDs from the supplied set
     */
    @VisibleForTesting
    Set<String> getNamesOfDocumentsServiceAccountCannotAccess(Set<String> documentUuids) {
        // A null account makes queryAosAndReturnProperty run in the current context, so names come
        // back only for documents the caller can see.
        return queryAosAndReturnProperty(documentUuids, "name", null);
    }

    /**
     * Query AOS for the object property on the documents corresponding to the supplied set of document UUIDs
     */
    @VisibleForTesting
    Set<String> queryAosAndReturnProperty(Set<String> uuids, String objectProperty, String serviceAccountToRunQueryAs) {
        // Empty input returns at once without calling the object service.
        if (uuids.isEmpty()) {
            return Collections.emptySet();
        }

        List<SelectId> selectIds = new ArrayList<>();
        for (String uuid : uuids) {
            // Every UUID is wrapped as a document-typed reference for the select call.
            SelectId selectId = SelectId.buildUuidReference(AppianTypeLong.DOCUMENT, uuid);
            selectIds.add(selectId);
        }
        AppianObjectSelection objectSelection;
        // A non-null account name switches the query to that user's security context; null keeps
        // the caller's.
        if (serviceAccountToRunQueryAs != null) {
            objectSelection = runAosQueryAsServiceAccount(serviceAccountToRunQueryAs, selectIds);
        } else {
            objectSelection = this.appianObjectService.select(selectIds.toArray(new Select[0]));
        }

        // UUID, CAN_VIEW and NAME are fetched together, though only the property named by
        // objectProperty is read below.
        AppianObjectSelectionResult selectionResult = objectSelection.getSelectionResult(
                new PagingInfo(1, -1),
                new ObjectPropertyName[]{ObjectPropertyName.UUID, ObjectPropertyName.CAN_VIEW, ObjectPropertyName.NAME});

        // Convert the results from selectionResult to List<Dictionary> so that we can transform it
        List<Dictionary> resultDictionaries = Arrays.stream(selectionResult.getResultPage().getResults())
                .map(result -> (Dictionary) result)
                .collect(Collectors.toList());

        // Each result is read by property key and turned into a string; values that repeat, such
        // as two documents sharing a name, collapse into one set entry.
        return resultDictionaries.stream()
                .map((dictionary) -> (dictionary.getValue(objectProperty)).toString())
                .collect(Collectors.toSet());
    }

    /**
     * The select call is made inside SpringSecurityContextHelper.runAs under the given username,
     * and its selection is returned.
     */
    private AppianObjectSelection runAosQueryAsServiceAccount(String serviceAccountToRunQueryAs, List<SelectId> selectIds) {
        return SpringSecurityContextHelper
                .runAs(serviceAccountToRunQueryAs,
                        () -> this.appianObjectService.select(selectIds.toArray(new Select[0])));
    }

    @Override
    public Set<ErrorCode> getMostPrivilegedErrorCodes() {
        return MOST_PRIVILEGED_ERROR_CODE_SET;
    }

    /**
     * This method expects the params produced by validateDocumentAccess, that is, document UUIDs.
     */
    @Override
    public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale) {
        List<String> documentUuidsNotVisibleToServiceAccountList = publishingError.getParams();
        // A set guards against duplicate params, so the count below compares like with like.
        Set<String> documentUuidsNotVisibleToServiceAccount = new HashSet<>(documentUuidsNotVisibleToServiceAccountList);
        // This operation will execute using the permissions of the user publishing the portal
        Set<String> documentsVisibleToLoggedInUser = getNamesOfDocumentsServiceAccountCannotAccess(
                documentUuidsNotVisibleToServiceAccount);
        // The count is UUIDs minus visible names. For 3 UUIDs of which the publisher can see 2,
        // the count is 1, which gives SOME_BUT_NOT_ALL with "nameA, nameB" and "1".
        int userInaccessibleCount = documentUuidsNotVisibleToServiceAccount.size() - documentsVisibleToLoggedInUser.size();
        String numUserCannotSeeString = String.valueOf(userInaccessibleCount);
        String visibleDocumentsJoined = String.join(", ", documentsVisibleToLoggedInUser);
        ErrorCode errorCode;
        List<String> params;
        // With nothing hidden from the publisher, the message lists the names alone.
        if (userInaccessibleCount == 0) {
            errorCode = ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_ALL;
            params = Collections.singletonList(visibleDocumentsJoined);
        } else if (documentsVisibleToLoggedInUser.isEmpty()) {
            // Neither user account can see any of the documents
            errorCode = ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CANNOT_SEE_ANY;
            // Only the count is passed, since there are no names to show.
            params = Collections.singletonList(numUserCannotSeeString);
        } else {
            errorCode = ErrorCode.PRTL_SERVICE_ACCOUNT_DOCUMENT_USER_CAN_SEE_SOME_BUT_NOT_ALL;
            params = Arrays.asList(visibleDocumentsJoined, numUserCannotSeeString);
        }
        return new PublishingError(errorCode, params, PublishingError.ErrorType.PUBLISH);
    }
}
