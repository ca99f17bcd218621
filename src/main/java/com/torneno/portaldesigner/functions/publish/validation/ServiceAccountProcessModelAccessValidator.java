/*
 * Checks that the portal's service account may start every process model the portal depends on,
 * and later rewrites failures for the publisher. validatePortal gathers the process-model
 * precedents. validateProcessModelAccess asks PortalValidatorHelper whether an account is
 * specified, then for each model looks up its numeric id as admin through securityEscalator and
 * reads its permissions as the service account through securityContextRunner. Models lacking
 * initiate permission are reported by UUID with a singular or plural code.
 * sanitizePublishingError, in the caller's context, swaps those UUIDs for localized names the
 * publisher can read, counts the rest, and resolves the final code through
 * processModelPublishErrorCodes and PortalValidatorHelper.getPermissionsError.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.DELIMITER;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidatorHelper.SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS;

import com.torneno.ag.ExtendedUserService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.error.PublishingError;
import com.torneno.portaldesigner.error.PublishingErrorSanitizer;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Validates process model permissions of service account during publishing
 */
public class ServiceAccountProcessModelAccessValidator implements PortalValidator, PublishingErrorSanitizer {

    /**
     * These are the two codes validateProcessModelAccess emits for models the service account
     * cannot start.
     */
    private static final Set<ErrorCode> MOST_PRIVILEGED_ERROR_CODE_SET = new HashSet<>(
            Arrays.asList(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY,
                    ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY));

    /**
     * The map is built once at class load; its keys are two PortalValidatorHelper constants joined
     * by DELIMITER, as set up in initErrorCodeMapping.
     */
    public static final Map<String, ErrorCode> processModelPublishErrorCodes = initErrorCodeMapping();
    private final ProcessDesignService processDesignService;
    private final ExtendedUserService extendedUserService;
    /**
     * This is used only to resolve process model ids as admin.
     */
    private final SecurityEscalator securityEscalator;
    /**
     * This is used only to run the permission check under the service account's username.
     */
    private final SecurityContextRunner securityContextRunner;

    public ServiceAccountProcessModelAccessValidator(ProcessDesignService processDesignService,
                                                     SecurityContextRunner securityContextRunner,
                                                     ExtendedUserService extendedUserService,
                                                     SecurityEscalator securityEscalator) {
        this.processDesignService = processDesignService;
        this.securityContextRunner = securityContextRunner;
        this.extendedUserService = extendedUserService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public PortalValidationResult validatePortal(PortalExportData portalExportData,
                                                 PortalDto portalDto,
                                                 boolean isRepublish,
                                                 Optional<String> sourceKeyForMetrics) {

        List<TypedUuid> processModels = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.PROCESS_MODEL);

        // With no process-model precedents, the account is never checked and the portal passes.
        if (!processModels.isEmpty()) {
            return validateProcessModelAccess(processModels,
                    portalDto.getServiceAccountUuid(),
                    sourceKeyForMetrics,
                    isRepublish);
        }
        return PortalValidationResult.validResult();
    }

    /**
     * Checks which (if any) process models are inaccessible by the supplied service account.
     *
     * @param processModels       The list of process model precedents
     * @param serviceAccountUuid  The uuid of the service account
     * @return A list of UUIDs of process models whose permissions do not allow the service account to initiate a process.
     */
    private List<String> getProcessModelsInaccessibleByServiceAccount(List<TypedUuid> processModels, String serviceAccountUuid) {

        // The username is resolved once and reused for every model in the loop.
        String serviceAccountUsername = this.extendedUserService.getUsernameByUuid(serviceAccountUuid);
        List<String> inaccessibleProcessModelUuids = new ArrayList<>();

        // Models are checked one at a time, each with an admin id lookup and a permission read as
        // the service account, so the result keeps precedent order.
        for (TypedUuid typedUuid : processModels) {
            String processModelUuid = typedUuid.getUuid();

            Long id;
            try {
                // Any failure to resolve an id aborts the whole validation instead of marking that
                // model inaccessible.
                id = getProcessModelId(processModelUuid);
            } catch (Exception e){
                throw new RuntimeException(e);
            }

            // The lambda cannot assign a local variable, so the flag carries the answer out; it
            // stays true unless the callback sets it.
            AtomicBoolean serviceAccountHasAccess = new AtomicBoolean(true);

            this.securityContextRunner.runAs(serviceAccountUsername, () -> {
                try {
                    // Only the initiate-process permission is tested; other permissions the
                    // account may hold do not count.
                    serviceAccountHasAccess.set(this.processDesignService.getPermissionsForProcessModel(id).isInitiateProcess());
                } catch (InvalidProcessModelException e){
                    // A model that cannot be found is rethrown unchecked rather than counted as
                    // inaccessible.
                    throw new RuntimeException(e);
                }
            });

            if (!serviceAccountHasAccess.get()){
                inaccessibleProcessModelUuids.add(processModelUuid);
            }
        }

        return inaccessibleProcessModelUuids;
    }


    @SuppressWarnings("SameReturnValue")
    PortalValidationResult validateProcessModelAccess(List<TypedUuid> processModels,
                                                      String serviceAccountUuid,
                                                      Optional<String> sourceKeyForMetrics,
                                                      boolean isRepublish) {

        // The model count and account UUID go to the helper, with the same code filling both code
        // parameters, and a non-null result ends validation.
        ErrorCode errorCode = PortalValidatorHelper.validateServiceAccountSpecified(
                processModels.size(),
                serviceAccountUuid,
                ErrorCode.PRTL_NO_USER_SELECTED_PROCESS_MODEL_ERROR_KEY,
                ErrorCode.PRTL_NO_USER_SELECTED_PROCESS_MODEL_ERROR_KEY,
                sourceKeyForMetrics,
                isRepublish);
        if (errorCode != null) {
            return PortalValidationResult.invalidResult(errorCode);
        } else {
            // Holds one entry per inaccessible process model, in the order of the precedents list.
            List<String> inaccessibleProcessModelUuids = getProcessModelsInaccessibleByServiceAccount(processModels, serviceAccountUuid);
            if (!inaccessibleProcessModelUuids.isEmpty()) {
                // The metric is logged once per failing validation, however many models are
                // unreachable.
                PortalValidatorHelper.logMetricForObjectInaccessibleByServiceAccount(sourceKeyForMetrics, isRepublish);
                return getProcessModelPermissionsErrorWithUuids(inaccessibleProcessModelUuids);
            }

        }
        return PortalValidationResult.validResult();
    }

    /**
     * Get the permissions error for when the supplied service account does not have permissions for the corresponding process
     * models
     * @param invalidProcessModelUuids List of process models with error
     * @return A portal validation result with the appropriate singular or plural error code in relation to the number of
     * process models with permissions error as supplied
     */
    private PortalValidationResult getProcessModelPermissionsErrorWithUuids(List<String> invalidProcessModelUuids) {

        String[] invalidProcessModelUuidArray = invalidProcessModelUuids.toArray(new String[0]);
        // Exactly one UUID gives the singular code and two or more give the plural; the empty case
        // never arrives because the caller returns a valid result first. Both codes carry UUIDs,
        // not names, as params.
        return invalidProcessModelUuids.size() == 1 ?
                PortalValidationResult.invalidResult(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY, invalidProcessModelUuidArray)
                :
                PortalValidationResult.invalidResult(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY, invalidProcessModelUuidArray);
    }

    /**
     * The lookup runs as admin so that resolving the UUID to an id does not depend on the current
     * user's rights to see the model.
     */
    private Long getProcessModelId(String processModelUuid) {
        // The reference carries the lambda's result out of runAsAdmin.
        AtomicReference<Long> id = new AtomicReference<>();
        id.set(
                securityEscalator.runAsAdmin(() -> {
                    try{
                        return this.processDesignService.getProcessModelIdByUuid(processModelUuid);                    }
                    catch (InvalidProcessModelException | PrivilegeException e){
                        // Both an unknown model and a privilege failure surface as a
                        // RuntimeException, which getProcessModelsInaccessibleByServiceAccount
                        // then wraps again.
                        throw new RuntimeException(e);
                    }
                })
        );
        return id.get();
    }

    @Override
    public Set<ErrorCode> getMostPrivilegedErrorCodes() {
        return MOST_PRIVILEGED_ERROR_CODE_SET;
    }

    /**
     * This runs without any runAs, so each lookup uses the publisher's own permissions; the params
     * are the UUIDs from getProcessModelPermissionsErrorWithUuids.
     */
    @Override
    public PublishingError sanitizePublishingError(PublishingError publishingError, Locale locale) {
        List<String> inaccessibleProcessModelUuids = publishingError.getParams();
        List<String> serviceAccountInaccessibleNames = new ArrayList<>();
        int designerInaccessibleCount = 0;

        // Each UUID either yields a name or, on PrivilegeException, adds to the hidden count;
        // InvalidProcessModelException aborts. For example, three UUIDs of which the publisher can
        // read two give two names and a count of 1.
        for (String processModelUuid : inaccessibleProcessModelUuids) {
            try {
                // The name is the model's localized name for the requested locale.
                serviceAccountInaccessibleNames.add(this.processDesignService.getProcessModelByUuid(processModelUuid).getName().get(locale));
            } catch (InvalidProcessModelException e) {
                throw new RuntimeException(e);
            }catch (PrivilegeException e) {
                designerInaccessibleCount++;
            }
        }

        // The helper picks the code from processModelPublishErrorCodes using the names and the
        // hidden count.
        return PortalValidatorHelper.getPermissionsError(processModelPublishErrorCodes, serviceAccountInaccessibleNames, designerInaccessibleCount);
    }

    /**
     * Every key joins, with DELIMITER, a *_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY constant first and
     * a *_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS constant second. Only six such pairs are
     * keyed; for example, SINGLE_OBJECT paired with SINGLE_OBJECT has no entry.
     */
    private static Map<String, ErrorCode> initErrorCodeMapping() {

        Map<String, ErrorCode> errorCodeMapping = new HashMap<>();
        // Both mixed keys use MULTIPLE on the service-account-only side, so singular or plural is
        // set by the second constant alone.
        String mixedSingularErrorKey = String.join(DELIMITER,
                MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );
        String mixedPluralErrorKey = String.join(DELIMITER,
                MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );
        String singleMissingServiceAndDesignerAccessKey = String.join(DELIMITER,
                NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                SINGLE_OBJECT_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );
        String multipleMissingServiceAndDesignerAccessKey = String.join(DELIMITER,
                NO_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                MULTIPLE_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );
        String singleMissingServiceAccessOnlyKey = String.join(DELIMITER,
                SINGLE_OBJECT_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );
        String multipleMissingServiceAccessOnlyKey = String.join(DELIMITER,
                MULTIPLE_OBJECTS_MISSING_SERVICE_ACCOUNT_ACCESS_ONLY,
                NO_OBJECTS_MISSING_SERVICE_AND_DESIGNER_ACCOUNT_ACCESS
        );

        errorCodeMapping.put(mixedSingularErrorKey, ErrorCode.PRTL_MIXED_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY);
        errorCodeMapping.put(mixedPluralErrorKey, ErrorCode.PRTL_MIXED_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY);
        errorCodeMapping.put(singleMissingServiceAndDesignerAccessKey, ErrorCode.PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY);
        errorCodeMapping.put(multipleMissingServiceAndDesignerAccessKey, ErrorCode.PRTL_NO_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY);
        // The two keys with NO_OBJECTS on the second side map back to the codes
        // validateProcessModelAccess emits and that MOST_PRIVILEGED_ERROR_CODE_SET lists.
        errorCodeMapping.put(singleMissingServiceAccessOnlyKey, ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_SINGULAR_ERROR_KEY);
        errorCodeMapping.put(multipleMissingServiceAccessOnlyKey, ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_PROCESS_MODEL_PERMISSIONS_PLURAL_ERROR_KEY);

        return errorCodeMapping;
    }
}
