/*
 * Walks an expression tree and records each literal portal reference whose isValid check fails.
 * The superclass adds each one as a recommendation under the invalid-portal-reference key with
 * HIGH severity. Child visitors are built as this same type, so nested expressions are checked
 * too. Any other literal reference kind is ignored.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.expression.visitors.DesignGuidanceExpressionAbstractTreeVisitor;
import com.torneno.designguidance.expression.visitors.GuidanceTreeContext;
import com.torneno.portal.reference.LiteralPortalReference;
import com.torneno.type.cdt.value.DesignGuidanceExpression;

import java.util.List;

public class InvalidLiteralPortalReferenceTreeVisitor extends DesignGuidanceExpressionAbstractTreeVisitor {

  public InvalidLiteralPortalReferenceTreeVisitor(GuidanceTreeContext treeContext) {
    super(treeContext);
  }

  @Override
  protected String getExpressionDesignGuidanceKey() {
    // The superclass uses this key for each recommendation this visitor adds.
    return "sysrule.designGuidance.portal.invalidPortalReference";
  }

  @Override
  protected RecommendationSeverity getSeverity() {
    return RecommendationSeverity.HIGH;
  }

  @Override
  public TreeVisitor<List<DesignGuidanceExpression>> createChildVisitor(TreeContext childTreeContext) {
    // The child context must be a GuidanceTreeContext, or this cast throws.
    return new InvalidLiteralPortalReferenceTreeVisitor((GuidanceTreeContext) childTreeContext);
  }

  @Override
  public void visit(LiteralObjectReference literalObjectReference) {
    //noinspection ConstantConditions
    if (literalObjectReference instanceof LiteralPortalReference) {
      // Only portal references reach this cast, and only those failing isValid are added to the
      // recommendation.
      LiteralPortalReference literalPortalReference = (LiteralPortalReference) literalObjectReference;
      if (!literalPortalReference.isValid()) {
        addToRecommendation(literalPortalReference);
      }
    }
  }
}
