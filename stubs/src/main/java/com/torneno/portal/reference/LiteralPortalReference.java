// Stand-in for the platform's literal portal reference in an expression (portal!"uuid" in the stand-in
// syntax): valid when a stored portal had that uuid when the expression was parsed.
package com.torneno.portal.reference;

import com.torneno.core.expr.tree.LiteralObjectReference;

public class LiteralPortalReference extends LiteralObjectReference {
  public LiteralPortalReference(String uuid, boolean valid) {
    super(uuid, valid);
  }
}
