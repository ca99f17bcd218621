// Stand-in for the platform's tree context: the context a sub-expression is visited in. A subclass
// gives its sub-expressions contexts of its own kind.
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.tree.Tree;

public class TreeContext {
  public TreeContext createChildContext(Tree child) {
    return new TreeContext();
  }
}
