// Stand-in for the platform's tree context of a design guidance walk: its sub-expressions get guidance
// contexts too, so that the guidance visitors can make their child visitors from them.
package com.torneno.designguidance.expression.visitors;

import com.torneno.core.expr.tree.Tree;
import com.torneno.core.expr.tree.visitor.TreeContext;

public class GuidanceTreeContext extends TreeContext {
  @Override
  public GuidanceTreeContext createChildContext(Tree child) {
    return new GuidanceTreeContext();
  }
}
