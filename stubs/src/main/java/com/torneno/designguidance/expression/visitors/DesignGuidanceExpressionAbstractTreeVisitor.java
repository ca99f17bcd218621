// Stand-in for the platform's base of expression guidance visitors: a subclass picks the literal object
// references to recommend on; each becomes a DesignGuidanceExpression with the subclass's key and
// severity, and the child visitors' findings are added to the parent's. The guidance context only
// decides the kind of the child contexts (see GuidanceTreeContext); the base reads nothing from it.
package com.torneno.designguidance.expression.visitors;

import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.type.cdt.value.DesignGuidanceExpression;

import java.util.ArrayList;
import java.util.List;

public abstract class DesignGuidanceExpressionAbstractTreeVisitor implements TreeVisitor<List<DesignGuidanceExpression>> {
  private final List<DesignGuidanceExpression> recommendations = new ArrayList<>();

  protected DesignGuidanceExpressionAbstractTreeVisitor(GuidanceTreeContext treeContext) {
  }

  protected abstract String getExpressionDesignGuidanceKey();

  protected abstract RecommendationSeverity getSeverity();

  protected void addToRecommendation(LiteralObjectReference literalObjectReference) {
    recommendations.add(new DesignGuidanceExpression(getExpressionDesignGuidanceKey(), getSeverity(),
        literalObjectReference.getUuid()));
  }

  @Override
  public void visitChildResult(List<DesignGuidanceExpression> childResult) {
    recommendations.addAll(childResult);
  }

  @Override
  public List<DesignGuidanceExpression> getResult() {
    return recommendations;
  }
}
