// Stand-in for the platform's design guidance evaluation config: defines the evaluator, and brings the
// rule and function repositories the calculators read.
package com.torneno.designguidance.evaluation;

import com.torneno.core.expr.rule.ExpressionRulesSpringConfig;
import com.torneno.designguidance.expression.visitors.DesignGuidanceTreeVisitorProvider;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ExpressionRulesSpringConfig.class)
public class DesignGuidanceEvaluationSpringConfig {
  @Bean
  public DesignGuidanceEvaluator designGuidanceEvaluator(ObjectProvider<DesignGuidanceCalculator<?>> calculators,
      ObjectProvider<DesignGuidanceTreeVisitorProvider> visitorProviders) {
    return new DesignGuidanceEvaluator(calculators, visitorProviders);
  }
}
