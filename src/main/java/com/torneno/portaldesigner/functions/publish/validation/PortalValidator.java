package com.torneno.portaldesigner.functions.publish.validation;

import com.torneno.portaldesigner.functions.publish.PortalExportData;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Optional;

/**
 * Classes implementing this interface ensure that a portal being published is valid with respect to the validation
 * criteria they define. Validators should be independent from each other such that the order in which they are called
 * does not affect the outcome.
 *
 * <p>Note that the {@link PortalValidationResult} this interface returns should only refer to the first invalidity
 * detected, even if the implementation checks for multiple invalidities.
 */
public interface PortalValidator {

  /**
   * When {@code sourceKeyForMetrics} is present, any implementation is expected to log a metric if validation fails.
   * This metric should not contain a metric value, but its metric key should be built using
   * {@link com.torneno.portaldesigner.functions.publish.PortalReactionHelpers#buildMetricsKeyFromComponents} and
   * contain:
   *     <ol>
   *       <li>{@code sourceKeyForMetrics}</li>
   *       <li>The correct value from
   *           {@link com.torneno.portaldesigner.functions.publish.PortalReactionHelpers#getPublishStatus}</li>
   *       <li>The correct value from
   *           {@link com.torneno.portaldesigner.functions.publish.PortalReactionHelpers#getSuccessStatus}</li>
   *       <li>A string that will identify your validation within the publish pipeline.</li>
   *       <li>A camelCase string describing the specific failure that caused the validation failure</li>
   *     </ol>
   *
   * <p>Implementations are expected to call {@link PortalValidationResult#invalidResult} when validation fails, and the
   * returned result must contain a non-null {@code ErrorCode}.
   *
   * @param sourceKeyForMetrics When it is not present, implementations should skip any metrics logging.
   */
  PortalValidationResult validatePortal(PortalExportData portalExportData,
                                        PortalDto portalDto,
                                        boolean isRepublish,
                                        Optional<String> sourceKeyForMetrics);
}
