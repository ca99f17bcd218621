// Stand-in for the platform's design guidance evaluator: runs the design guidance calculator beans of an
// object's type on it, and the expression visitors of every DesignGuidanceTreeVisitorProvider bean on a
// rule's expression. Both kinds of bean are looked up in the context at each evaluation.
package com.torneno.designguidance.evaluation;

import com.torneno.core.expr.rule.Rule;
import com.torneno.designguidance.expression.visitors.DesignGuidanceTreeVisitorProvider;
import com.torneno.designguidance.expression.visitors.GuidanceTreeContext;
import com.torneno.type.cdt.value.DesignGuidanceExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;

public class DesignGuidanceEvaluator {
  private final ObjectProvider<DesignGuidanceCalculator<?>> calculators;
  private final ObjectProvider<DesignGuidanceTreeVisitorProvider> visitorProviders;

  public DesignGuidanceEvaluator(ObjectProvider<DesignGuidanceCalculator<?>> calculators,
      ObjectProvider<DesignGuidanceTreeVisitorProvider> visitorProviders) {
    this.calculators = calculators;
    this.visitorProviders = visitorProviders;
  }

  /** The results of every calculator for the type, in bean order, as one summary. */
  @SuppressWarnings("unchecked")
  public <T> DesignGuidanceResultSummary evaluate(Long type, T object) {
    return DesignGuidanceResultSummary.buildSummary(calculators.orderedStream()
        .filter(calculator -> type.equals(calculator.getType()))
        .flatMap(calculator -> ((DesignGuidanceCalculator<T>) calculator).getDesignGuidance(object).getResults().stream())
        .collect(Collectors.toList()));
  }

  /** What every provider's visitor finds in the rule's expression, each walk in a guidance context. */
  public List<DesignGuidanceExpression> evaluateExpression(Rule rule) {
    List<DesignGuidanceExpression> found = new ArrayList<>();
    visitorProviders.orderedStream().forEach(provider -> {
      GuidanceTreeContext context = new GuidanceTreeContext();
      found.addAll(rule.accept(provider.createVisitor(context), context));
    });
    return found;
  }
}
