/*
 * Expression function that reports whether a portal exists for a URL stub, passing the string form
 * of its first argument to PortalService.doesPortalExist and wrapping the result as a Value.
 */
package com.torneno.portaldesigner.functions.db;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.portal.persistence.PortalService;

public class DoesPortalExist extends Function {
  public static final String FN_NAME = "prtl_db_doesPortalExist";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The single keyword lets callers pass urlStub by name; it lands in value[0].
   */
  private static final String[] KEYWORDS = new String[] {"urlStub"};
  private final PortalService portalService;

  public DoesPortalExist(PortalService portalService) {
    this.setKeywords(KEYWORDS);
    this.portalService = portalService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Only the first argument is read; any further arguments are ignored.
    final String urlStub = value[0].toString();
    return Value.valueOf(portalService.doesPortalExist(urlStub));
  }
}
