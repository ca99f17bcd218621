// Stand-in for the platform's reaction: a bean the platform finds by its key and activates with the
// call's arguments (see ParseFactory).
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

public interface ContextDependentReactionFunction {
  String getKey();

  Value activate(Value[] args, AppianScriptContext context);
}
