// Stand-in for the platform's expression tree visitor: visits the nodes it cares for (the others are
// passed by), makes a child visitor for each sub-expression and takes back its result (see Tree.accept).
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.SpecialFunction;

public interface TreeVisitor<T> {
  default void visit(FreeformRule rule) {
  }

  default void visit(SpecialFunction specialFunction) {
  }

  default void visit(FunctionCall functionCall) {
  }

  default void visit(LiteralObjectReference literalObjectReference) {
  }

  void visitChildResult(T childResult);

  T getResult();

  TreeVisitor<T> createChildVisitor(TreeContext childTreeContext);
}
