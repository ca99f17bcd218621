// Stand-in for the platform's provider of an expression guidance visitor, one per walk (see
// DesignGuidanceEvaluator.evaluateExpression).
package com.torneno.designguidance.expression.visitors;

import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.type.cdt.value.DesignGuidanceExpression;

import java.util.List;

@FunctionalInterface
public interface DesignGuidanceTreeVisitorProvider {
  TreeVisitor<List<DesignGuidanceExpression>> createVisitor(GuidanceTreeContext treeContext);
}
