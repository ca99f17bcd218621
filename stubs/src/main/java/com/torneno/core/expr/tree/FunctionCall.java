// Stand-in for the platform's function call node: the id of the function and its arguments.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;

public class FunctionCall extends Tree {
  private final Id id;

  public FunctionCall(Id id, List<Tree> arguments) {
    super(arguments);
    this.id = id;
  }

  public Id getId() {
    return id;
  }

  @Override
  protected void visitNode(TreeVisitor<?> visitor) {
    visitor.visit(this);
  }
}
