// Stand-in for the platform's special function node (if, and, a!localVariables, ... whose arguments
// are evaluated on demand): a function call that visitors visit as a special function.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;

public class SpecialFunction extends FunctionCall {
  public SpecialFunction(Id id, List<Tree> arguments) {
    super(id, arguments);
  }

  @Override
  protected void visitNode(TreeVisitor<?> visitor) {
    visitor.visit(this);
  }
}
