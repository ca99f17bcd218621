/*
 * Reaction, looked up by the key returned from getKey, that clears a portal's stored error by
 * persisting null as the error for the portal UUID given as its first argument, then returns a
 * null value.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.portal.persistence.PortalService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearMostRecentErrorReaction implements ContextDependentReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(ClearMostRecentErrorReaction.class);
  private final PortalService portalService;

  public ClearMostRecentErrorReaction(final PortalService portalService) {
    this.portalService =  portalService;
  }

  @Override
  public String getKey() {
    return "prtl_publish_clearMostRecentErrorReaction";
  }
  @Override
  public Value activate(Value[] args, AppianScriptContext context) {
    final String portalUuid = args[0].toString();
    // Passing null as the error is how clearing is expressed; the actual write is done by
    // PortalReactionHelpers using the injected PortalService.
    PortalReactionHelpers.persistError(portalUuid, null, portalService);
    return Type.NULL.nullValue();
  }
}
