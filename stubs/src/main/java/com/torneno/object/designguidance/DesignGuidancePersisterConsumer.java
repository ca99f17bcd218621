// Stand-in for the platform's recalculation of design guidance for affected objects: each object's type
// id comes from the type service (by its type QName) and the object from the object info service; the
// persisters that support the type evaluate and store its guidance. Objects of an unknown type, that
// no persister supports or that cannot be loaded are passed by.
package com.torneno.object.designguidance;

import com.torneno.designguidance.persistence.AbstractDesignGuidancePersister;
import com.torneno.designguidance.persistence.DesignGuidanceObjectInfoHelperService;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceHelper;
import com.torneno.fullobjectdependency.calculator.AffectedObjectsResult;
import com.torneno.fullobjectdependency.calculator.UuidAndTypeQName;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignGuidancePersisterConsumer implements Consumer<AffectedObjectsResult> {
  private static final Logger LOG = LoggerFactory.getLogger(DesignGuidancePersisterConsumer.class);

  private final DesignGuidancePersistenceHelper persistenceHelper;
  private final DesignGuidanceObjectInfoHelperService objectInfoHelperService;
  private final TypeService typeService;

  public DesignGuidancePersisterConsumer(DesignGuidancePersistenceHelper persistenceHelper,
      DesignGuidanceObjectInfoHelperService objectInfoHelperService, TypeService typeService) {
    this.persistenceHelper = persistenceHelper;
    this.objectInfoHelperService = objectInfoHelperService;
    this.typeService = typeService;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void accept(AffectedObjectsResult affectedObjectsResult) {
    for (UuidAndTypeQName affected : affectedObjectsResult.getAffectedObjects()) {
      Datatype type = typeService.getTypeByQualifiedName(affected.getTypeQName());
      List<AbstractDesignGuidancePersister<?>> persisters =
          type == null ? List.of() : persistenceHelper.getPersisters(type.getId());
      Object object = persisters.isEmpty() ? null : objectInfoHelperService.getObject(type.getId(), affected.getUuid());
      if (object == null) {
        LOG.debug("No design guidance recalculated for {} {}", affected.getTypeQName(), affected.getUuid());
        continue;
      }
      persisters.forEach(persister -> ((AbstractDesignGuidancePersister<Object>) persister).persist(object));
    }
  }
}
