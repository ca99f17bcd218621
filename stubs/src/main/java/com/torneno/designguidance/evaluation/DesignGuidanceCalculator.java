// Stand-in for the platform's design guidance calculator: the guidance for an object of its type. The
// evaluator runs every calculator bean of an object's type (see DesignGuidanceEvaluator).
package com.torneno.designguidance.evaluation;

import java.util.List;

public interface DesignGuidanceCalculator<T> {
  DesignGuidanceResultSummary getDesignGuidance(T object);

  Long getVersion();

  List<String> getKeys();

  /** The type id of the objects it calculates guidance for. */
  Long getType();
}
