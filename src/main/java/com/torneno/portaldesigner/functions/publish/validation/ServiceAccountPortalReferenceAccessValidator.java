/*
 * Requires a service account on a portal only when one of its pages encrypts URL parameters and
 * has object inputs, or when the export data lists more than one portal precedent; in every other
 * case the portal passes.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.publish.PortalExportDataUtils;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.PortalDto;

import java.util.List;
import java.util.Optional;

public class ServiceAccountPortalReferenceAccessValidator implements PortalValidator {

    @Override
    public PortalValidationResult validatePortal(PortalExportData portalExportData, PortalDto portalDto,
                                                 boolean isRepublish, Optional<String> sourceKeyForMetrics) {
        String serviceAccountUuid = portalDto.getServiceAccountUuid();
        // The precedent lookup in isServiceAccountRequired runs only when no account UUID is set,
        // whether null or empty.
        if (Strings.isNullOrEmpty(serviceAccountUuid) && isServiceAccountRequired(
                portalExportData, portalDto)) {
            return PortalValidationResult.invalidResult(ErrorCode.PRTL_SERVICE_ACCOUNT_PORTAL);
        }

        return PortalValidationResult.validResult();
    }

    private boolean isServiceAccountRequired(PortalExportData portalExportData, PortalDto
            portalDto) {
        List<TypedUuid> precedentPortals = PortalExportDataUtils.listPrecedentsOfType(portalExportData, IaType.PORTAL);
        boolean hasPortalPageWithEncryptedUrlParams = portalDto.getPages().stream()
                .anyMatch(page -> page.isAreUrlParamsEncrypted() && page.getObjectInputs().size() > 0);
        // For example, one portal precedent and no encrypted page with inputs needs no account,
        // while two portal precedents do.
        return hasPortalPageWithEncryptedUrlParams || precedentPortals.size() > 1;
    }
}
