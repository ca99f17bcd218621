/*
 * Expression function that returns the portal default host from PortalAdministrationService as a
 * string value, ignoring every argument passed to it.
 */
package com.torneno.portaldesigner.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.publicportal.service.PortalAdministrationService;

public class GetPortalDefaultHost extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_util_getPortalDefaultHost");
  /**
   * Transient, so Java serialization of the function leaves this service reference out and it must
   * be supplied through the constructor.
   */
  private final transient PortalAdministrationService portalAdministrationService;

  public GetPortalDefaultHost(PortalAdministrationService pas) {
    portalAdministrationService = pas;
  }

  // CHECKSTYLE:OFF
  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // CHECKSTYLE:ON
    return Type.STRING.valueOf(portalAdministrationService.getDefaultHost());
  }
}
