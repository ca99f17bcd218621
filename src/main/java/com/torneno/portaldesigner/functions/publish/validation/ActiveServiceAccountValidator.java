/*
 * Publishing check that rejects a portal whose service account is not valid. validatePortal reads
 * the account UUID from the PortalDto and asks GetServiceAccountDetails for that account's
 * details. It returns a valid result when getIsValid reports true, and otherwise an invalid result
 * carrying PRTL_SERVICE_ACCOUNT_INACTIVE. The export data, the republish flag and the metrics key
 * are not consulted.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.util.GetServiceAccountDetails;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Optional;

import static com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult.invalidResult;
import static com.torneno.portaldesigner.functions.publish.validation.PortalValidationResult.validResult;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.PRTL_SERVICE_ACCOUNT_INACTIVE;

public class ActiveServiceAccountValidator implements PortalValidator {
    /**
     * Looks up service account details by UUID and is the validator's only collaborator.
     */
    private final GetServiceAccountDetails getServiceAccountDetails;

    public ActiveServiceAccountValidator(GetServiceAccountDetails getServiceAccountDetails) {
        this.getServiceAccountDetails = getServiceAccountDetails;
    }

    @Override
    public PortalValidationResult validatePortal(
            PortalExportData portalExportData,
            PortalDto portalDto,
            boolean isRepublish,
            Optional<String> sourceKeyForMetrics
    ) {
        String serviceAccountUuid = portalDto.getServiceAccountUuid();
        if (getServiceAccountDetails.getServiceAccountDetails(serviceAccountUuid).getIsValid()) {
            return validResult();
        }
        return invalidResult(PRTL_SERVICE_ACCOUNT_INACTIVE);
    }
}
