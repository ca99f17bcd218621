/*
 * Walks an expression tree and records each literal portal page reference whose isValid check
 * fails. The superclass adds each one as a recommendation under the invalid-page-reference key
 * with HIGH severity. createChildVisitor gives every subtree a visitor of this same type, so the
 * check applies at every depth of the expression. Literal references of any other kind are left
 * alone.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.expression.visitors.DesignGuidanceExpressionAbstractTreeVisitor;
import com.torneno.designguidance.expression.visitors.GuidanceTreeContext;
import com.torneno.portal.reference.LiteralPortalPageReference;
import com.torneno.type.cdt.value.DesignGuidanceExpression;

import java.util.List;

public class InvalidLiteralPortalPageReferenceTreeVisitor extends DesignGuidanceExpressionAbstractTreeVisitor {

  public InvalidLiteralPortalPageReferenceTreeVisitor(GuidanceTreeContext treeContext) {
    super(treeContext);
  }

  @Override
  protected String getExpressionDesignGuidanceKey() {
    // The superclass uses this key for each recommendation this visitor adds.
    return "sysrule.designGuidance.portal.invalidPortalPageReference";
  }

  @Override
  protected RecommendationSeverity getSeverity() {
    return RecommendationSeverity.HIGH;
  }

  @Override
  public TreeVisitor<List<DesignGuidanceExpression>> createChildVisitor(TreeContext childTreeContext) {
    // The child context is cast to GuidanceTreeContext, so a caller must supply that context type
    // or the cast throws.
    return new InvalidLiteralPortalPageReferenceTreeVisitor((GuidanceTreeContext) childTreeContext);
  }

  @Override
  public void visit(LiteralObjectReference literalObjectReference) {
    //noinspection ConstantConditions
    if (literalObjectReference instanceof LiteralPortalPageReference) {
      // Only page references are checked here, and only those failing isValid are recorded.
      LiteralPortalPageReference literalPortalPageReference = (LiteralPortalPageReference) literalObjectReference;
      if (!literalPortalPageReference.isValid()) {
        addToRecommendation(literalPortalPageReference);
      }
    }
  }
}
