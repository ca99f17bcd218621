// Stand-in for the platform's design guidance persister base: for an object the subclass processes, the
// evaluator runs the calculators of the object's type and the summary is stored in the design guidance
// service under the object's type id and uuid, with its id and role map. The persistence helper finds
// persisters by type for the platform; the object info service loads objects for it (see
// DesignGuidancePersisterConsumer): the base itself needs neither.
package com.torneno.designguidance.persistence;

import com.torneno.designguidance.evaluation.DesignGuidanceEvaluator;
import com.torneno.designguidance.services.DesignGuidanceService;

public abstract class AbstractDesignGuidancePersister<T> {
  private final DesignGuidanceService designGuidanceService;
  private final DesignGuidanceEvaluator designGuidanceEvaluator;

  protected AbstractDesignGuidancePersister(DesignGuidanceService designGuidanceService,
      DesignGuidancePersistenceHelper designGuidancePersistenceHelper, DesignGuidanceEvaluator designGuidanceEvaluator,
      DesignGuidanceObjectInfoHelperService designGuidanceObjectInfoHelperService) {
    this.designGuidanceService = designGuidanceService;
    this.designGuidanceEvaluator = designGuidanceEvaluator;
  }

  public abstract Long getTypeId(T value);

  public abstract String getUuid(T value);

  public abstract boolean shouldProcess(T value);

  public abstract Long getId(T value);

  public abstract Object getRoleMap(T value);

  /** Whether this persister handles objects of the type id. */
  public abstract boolean supports(Object typeId);

  /** Evaluates and stores the object's guidance, when the subclass processes the object. */
  public void persist(T value) {
    if (shouldProcess(value)) {
      Long typeId = getTypeId(value);
      designGuidanceService.store(typeId, getUuid(value), getId(value), getRoleMap(value),
          designGuidanceEvaluator.evaluate(typeId, value));
    }
  }
}
