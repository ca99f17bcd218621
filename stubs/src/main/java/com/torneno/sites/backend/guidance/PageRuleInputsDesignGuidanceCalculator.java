// Stand-in for the platform's page rule inputs guidance: a page whose interface's rule inputs (as the
// rule repository holds them) are not the inputs the page gives is reported under the subclass's key,
// one instance per such page (group pages stand for their children), the page names as the message
// parameter. Pages of an interface the repository does not hold are passed by.
package com.torneno.sites.backend.guidance;

import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.sites.backend.page.InterfacePage;
import com.torneno.sites.backend.page.PageContainer;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class PageRuleInputsDesignGuidanceCalculator<T extends PageContainer<P>, P extends InterfacePage<P>>
    implements DesignGuidanceCalculator<T> {
  private final RuleRepository ruleRepository;

  protected PageRuleInputsDesignGuidanceCalculator(RuleRepository ruleRepository) {
    this.ruleRepository = ruleRepository;
  }

  protected abstract String getDesignGuidanceKey();

  @Override
  public DesignGuidanceResultSummary getDesignGuidance(T object) {
    List<String> mismatched = flatten(object.getPages()).filter(this::inputsDoNotMatch).map(InterfacePage::getName)
        .collect(Collectors.toList());
    if (mismatched.isEmpty()) {
      return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
    }
    return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.builder()
        .setHasGuidance(true)
        .setKey(getDesignGuidanceKey())
        .setInstanceCount(mismatched.size())
        .setMessageParameters(new String[] {String.join(", ", mismatched)})
        .build());
  }

  private Stream<P> flatten(List<P> pages) {
    return pages.stream().flatMap(page -> page.getChildren().isEmpty() ? Stream.of(page) : flatten(page.getChildren()));
  }

  private boolean inputsDoNotMatch(P page) {
    Rule rule = page.getObjectUuid() == null ? null : ruleRepository.getRuleByUuid(page.getObjectUuid());
    return rule != null && !new HashSet<>(rule.getRuleInputNames()).equals(new HashSet<>(page.getObjectInputs()));
  }
}
