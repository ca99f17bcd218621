// Stand-in for the platform's design guidance persistence helper: finds the persister beans that
// support a type id, looked up in the context at each call.
package com.torneno.designguidance.persistence;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;

public class DesignGuidancePersistenceHelper {
  private final ObjectProvider<AbstractDesignGuidancePersister<?>> persisters;

  public DesignGuidancePersistenceHelper(ObjectProvider<AbstractDesignGuidancePersister<?>> persisters) {
    this.persisters = persisters;
  }

  public List<AbstractDesignGuidancePersister<?>> getPersisters(Long typeId) {
    return persisters.orderedStream().filter(persister -> persister.supports(typeId)).collect(Collectors.toList());
  }
}
