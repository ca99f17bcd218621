// Stand-in for the platform's design guidance service: the latest guidance of each design object, held
// in memory by type id and uuid with the object's id and role map.
package com.torneno.designguidance.services;

import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DesignGuidanceService {
  private final Map<List<Object>, StoredGuidance> guidance = new ConcurrentHashMap<>();

  /** Stores the object's guidance in place of any stored before. */
  public void store(Long typeId, String uuid, Long id, Object roleMap, DesignGuidanceResultSummary summary) {
    guidance.put(List.of(typeId, uuid), new StoredGuidance(id, roleMap, summary));
  }

  /** The guidance stored for the object, or null. */
  public StoredGuidance get(Long typeId, String uuid) {
    return guidance.get(List.of(typeId, uuid));
  }

  /** Guidance as stored: the object's id and role map (who may see it) with the summary. */
  public static final class StoredGuidance {
    private final Long id;
    private final Object roleMap;
    private final DesignGuidanceResultSummary summary;

    StoredGuidance(Long id, Object roleMap, DesignGuidanceResultSummary summary) {
      this.id = id;
      this.roleMap = roleMap;
      this.summary = summary;
    }

    public Long getId() {
      return id;
    }

    public Object getRoleMap() {
      return roleMap;
    }

    public DesignGuidanceResultSummary getSummary() {
      return summary;
    }
  }
}
