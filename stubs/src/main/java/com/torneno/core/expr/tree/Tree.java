// Stand-in for the platform's expression tree node: a node with its sub-expressions. A plain node (a
// literal, a variable, a list) has no visit method of its own; calls and literal object references
// are the subclasses.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.List;

public class Tree {
  private final List<Tree> children;

  public Tree(List<Tree> children) {
    this.children = List.copyOf(children);
  }

  /** Calls the visitor's visit method for this kind of node. */
  protected void visitNode(TreeVisitor<?> visitor) {
  }

  /**
   * Walks this node: the visitor visits it, then each sub-expression is walked by a child visitor
   * made for the sub-expression's context, whose result goes back to this visitor.
   */
  public <T> T accept(TreeVisitor<T> visitor, TreeContext context) {
    visitNode(visitor);
    for (Tree child : children) {
      TreeContext childContext = context.createChildContext(child);
      visitor.visitChildResult(child.accept(visitor.createChildVisitor(childContext), childContext));
    }
    return visitor.getResult();
  }
}
