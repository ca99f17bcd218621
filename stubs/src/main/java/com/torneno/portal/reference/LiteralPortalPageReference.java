// Stand-in for the platform's literal portal page reference in an expression (portalPage!"uuid" in the
// stand-in syntax): valid when a page of a stored portal had that uuid when the expression was parsed.
package com.torneno.portal.reference;

import com.torneno.core.expr.tree.LiteralObjectReference;

public class LiteralPortalPageReference extends LiteralObjectReference {
  public LiteralPortalPageReference(String uuid, boolean valid) {
    super(uuid, valid);
  }
}
