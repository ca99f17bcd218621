// Stand-in for the platform's literal design object reference node: the uuid of the object, and
// whether it named an existing object when the expression was parsed.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;

public abstract class LiteralObjectReference extends Tree {
  private final String uuid;
  private final boolean valid;

  protected LiteralObjectReference(String uuid, boolean valid) {
    super(List.of());
    this.uuid = uuid;
    this.valid = valid;
  }

  public String getUuid() {
    return uuid;
  }

  public boolean isValid() {
    return valid;
  }

  @Override
  protected void visitNode(TreeVisitor<?> visitor) {
    visitor.visit(this);
  }
}
