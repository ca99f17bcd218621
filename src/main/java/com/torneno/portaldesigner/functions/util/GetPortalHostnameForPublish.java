/*
 * Expression function that returns the portal hostname used for publishing, read from
 * PublicPortalConfiguration on every call, as a string value. Arguments are ignored.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.publicportal.PublicPortalConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Suppresses the SE_BAD_FIELD check, which flags a non-transient field of a type not known to be
 * serializable inside a serializable class such as this function's configuration field.
 */
@SuppressFBWarnings("SE_BAD_FIELD")
public class GetPortalHostnameForPublish extends Function {
  public static final String FN_NAME = "prtl_util_getPortalHostnameForPublish";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private final PublicPortalConfiguration publicPortalConfiguration;

  public GetPortalHostnameForPublish(PublicPortalConfiguration publicPortalConfiguration) {
    this.publicPortalConfiguration = publicPortalConfiguration;
  }

  // CHECKSTYLE:OFF
  @Override
  public Value eval(EvalPath path, Value[] args, AppianScriptContext context) {
    // CHECKSTYLE:ON
    return Type.STRING.valueOf(
        publicPortalConfiguration.getPortalHostnameForPublish());
  }
}
