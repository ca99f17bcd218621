package com.torneno.portaldesigner.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.publicportal.service.data.PortalStatus;

/**
 * Pass portal status name as a string to see if it's transient. Return true if it's transient,
 * otherwise false. If no status name is passed, return a null string.
 */
public class IsPasStatusTransient extends Function {
  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "prtl_util_isPasStatusTransient");
  /**
   * Exactly one argument; check enforces KEYWORDS.length as both the minimum and the maximum.
   */
  private static final String[] KEYWORDS = { "statusName" };

  public IsPasStatusTransient() { this.setKeywords(KEYWORDS); }

  /**
   * The argument must hold text, because its value is cast directly to String.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // Confirm correct number of parameters
    this.check(value, KEYWORDS.length, KEYWORDS.length);

    // Get passed parameters
    String statusName = (String) value[0].getValue();

    if (statusName == null || statusName.isEmpty()) {
      // A null string rather than FALSE lets callers tell missing input apart from a non-transient
      // status.
      return Type.STRING.nullValue();
    }

    PortalStatus currentStatus = PortalStatus.fromName(statusName);
    // The answer comes only from PortalStatus.isTransient for the named status.
    return currentStatus.isTransient() ? Value.TRUE :  Value.FALSE;
  }
}
