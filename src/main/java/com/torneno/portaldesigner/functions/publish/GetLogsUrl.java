/*
 * Expression function that builds a download URL for a portal's logs from a URI template. It takes
 * a portal id, a log range choice and an optional maximum event count; the choice selects an
 * interval in minutes, and whether a maximum is given decides which template relation is used.
 * Templates come from UriTemplateProvider, keyed by the deferred type's qualified name and the
 * relation, and are expanded with the collected parameters.
 */
package com.torneno.portaldesigner.functions.publish;

import com.appian.uri.UriTemplateKey;
import com.appian.uri.UriTemplateProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

public class GetLogsUrl extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_publish_getLogsUrl");
  private static final String URI_REL = "x-portals-log-download";
  private static final String URI_REL_SHORTENED = "x-portals-log-download-shortened";
  private static final String URI_PARAM_PORTAL_ID = "portalId";
  private static final String URI_PARAM_INTERVAL = "intervalDuration";
  private static final String URI_PARAM_MAX_EVENTS = "maxEvents";
  private static final String[] KEYWORDS = {"portalId", "logRangeChoice", "maxEvents"};
  private static final int PORTAL_ID_INDEX = 0;
  private static final int LOG_RANGE_INDEX = 1;
  private static final int MAX_EVENTS_INDEX = 2;
  /**
   * Equals 15, since converting minutes to minutes leaves the count unchanged; it is both choice 1
   * and the fallback for unknown choices.
   */
  private static final long FIFTEEN_MINUTES = TimeUnit.MINUTES.toMinutes(15);
  /**
   * Choices 1 to 4 map to 15, 60, 1440 and 10080 minutes.
   */
  private static final Map<Integer, Long> LOG_RANGE_IN_MINUTES_MAP = ImmutableMap.of(
      1, FIFTEEN_MINUTES,
      2, TimeUnit.HOURS.toMinutes(1),
      3, TimeUnit.DAYS.toMinutes(1),
      4, TimeUnit.DAYS.toMinutes(7));

  private final transient UriTemplateProvider uriTemplateProvider;
  private static QName deferredTypeName;

  public GetLogsUrl(UriTemplateProvider uriTemplateProvider) {
    this.uriTemplateProvider = uriTemplateProvider;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Accepts two or three arguments, which makes maxEvents optional.
    ParameterCountException.check(value, 2, 3);
    String portalId = value[PORTAL_ID_INDEX].toString();
    // An unlisted choice falls back to 15 minutes: choice 3 gives 1440, choice 9 gives 15.
    long intervalDuration = LOG_RANGE_IN_MINUTES_MAP.getOrDefault(value[LOG_RANGE_INDEX].intValue(), FIFTEEN_MINUTES);

    ImmutableMap.Builder<String, Object> uriParams = ImmutableMap.<String, Object>builder()
        .put(URI_PARAM_PORTAL_ID, portalId)
        .put(URI_PARAM_INTERVAL, intervalDuration);

    UriTemplateKey uriTemplateKey;
    // The length check covers two-argument calls, and a null third argument counts as absent.
    // Example: (id, 2, 500) uses the full template with intervalDuration 60 and maxEvents 500;
    // (id, 2) uses the shortened template with no maxEvents.
    if (value.length > MAX_EVENTS_INDEX && !Value.isNull(value[MAX_EVENTS_INDEX])) {
      int maxEvents = value[MAX_EVENTS_INDEX].intValue();
      uriParams.put(URI_PARAM_MAX_EVENTS, maxEvents);
      uriTemplateKey = UriTemplateKey.builder(deferredTypeName()).setRel(URI_REL).build();
    } else {
      uriTemplateKey = UriTemplateKey.builder(deferredTypeName()).setRel(URI_REL_SHORTENED).build();
    }

    String portalLogsUri = uriTemplateProvider.getUriTemplate(uriTemplateKey).expand(uriParams.build());
    return Type.STRING.valueOf(portalLogsUri);
  }

  /**
   * Caches the QName of Type.DEFERRED in a static field on first use and returns the cached value
   * afterwards.
   */
  private static QName deferredTypeName() {
    if (deferredTypeName == null) {
      deferredTypeName = Type.DEFERRED.getQName();
    }
    return deferredTypeName;
  }
}
