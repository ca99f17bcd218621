/*
 * Checks a portal's pages before publish by handing the page list to GetPortalPageValidationMap
 * and turning its verdict into a PortalValidationResult. A failing map yields one of two errors,
 * depending on whether it names any offending UUIDs. The export data, republish flag and metrics
 * key are accepted but not used here.
 */
package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.portaldesigner.functions.util.GetPortalPageValidationMap;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Optional;

/**
 * Portal must have at least one configured page, and no pages use rule inputs.
 */
public class PortalPageValidator implements PortalValidator {

  private final GetPortalPageValidationMap getPortalPageValidationMap;

  public PortalPageValidator(GetPortalPageValidationMap getPortalPageValidationMap) {
    this.getPortalPageValidationMap = getPortalPageValidationMap;
  }

  @Override
  public PortalValidationResult validatePortal(
      PortalExportData portalExportData,
      PortalDto portalDto,
      boolean isRepublish,
      Optional<String> sourceKeyForMetrics) {

    GetPortalPageValidationMap.PortalPageValidationMap portalPageValidationMap = getPortalPageValidationMap.getPortalPageValidationMap(
        portalDto.getPages());

    if (!portalPageValidationMap.isValid()) {
      // An invalid map that lists at least one UUID means some page interface takes rule inputs. A
      // null or empty list is reported as the portal having no configured page.
      if (portalPageValidationMap.getInvalidUuids() != null && portalPageValidationMap.getInvalidUuids().length != 0) {
        return PortalValidationResult.invalidResult(ErrorCode.PRTL_INTERFACE_HAS_RULE_INPUTS);
      } else {
        return PortalValidationResult.invalidResult(ErrorCode.PRTL_NO_PAGE_CONFIGURED);
      }
    }
    return PortalValidationResult.validResult();
  }
}
