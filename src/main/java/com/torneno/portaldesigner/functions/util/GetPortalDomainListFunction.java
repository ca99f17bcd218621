/*
 * Expression function that returns the set of valid portal domains from
 * PortalAdministrationService as a list-of-string value, ignoring its arguments. The list order is
 * the set's iteration order.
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

public class GetPortalDomainListFunction extends Function {
  public static final String FN_NAME = "prtl_util_getPortalDomainList";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private final PortalAdministrationService portalAdministrationService;

  public GetPortalDomainListFunction(PortalAdministrationService portalAdministrationService) {
    this.portalAdministrationService = portalAdministrationService;
  }

  // CHECKSTYLE:OFF
  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // CHECKSTYLE:ON
    return Type.LIST_OF_STRING.valueOf(
        portalAdministrationService.getValidPortalDomainSet().toArray(String[]::new));
  }
}
