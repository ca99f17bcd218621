/*
 * Collects one mutable impact record per Portal UUID, merging repeated updates for the same
 * Portal. A record is created on the first update for its UUID. The modifier and modification time
 * are taken only from the newest update, the target tag only grows, and the precedent and publish
 * reason are replaced on every update. getPortalImpacts exposes the merged records.
 */
package com.torneno.portaldesigner.messaging;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.PublishReason;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PortalImpactMap {

  /**
   * Keyed by Portal UUID and not thread-safe.
   */
  Map<String, PortalImpact> portalUuidToImpactMap = new HashMap<>();

  PortalImpactMap() {
  }

  /**
   * A missing UUID gets a new record stored under it, so later calls with that UUID return the
   * same object.
   */
  PortalImpact getOrCreatePortalImpact(String portalUuid) {
    PortalImpact portalImpact = portalUuidToImpactMap.get(portalUuid);
    if (portalImpact == null) {
      portalImpact = new PortalImpact(portalUuid);
      portalUuidToImpactMap.put(portalUuid, portalImpact);
    }
    return portalImpact;
  }

  public void updatePortalImpactModifier(String portalUuid, String modifier, Long modifiedAt, Long targetTag, TypedUuid affectedPrecedentTypedUuid, PublishReason publishReason) {
    PortalImpact portalImpact = getOrCreatePortalImpact(portalUuid);
    Long portalPreviouslyModifiedAt = portalImpact.getModifiedAt();
    // Updates only when strictly newer: with 500 stored, a call with 400 or 500 keeps the old
    // modifier. A null modifiedAt against a stored value throws NullPointerException when unboxed.
    if (portalPreviouslyModifiedAt == null || portalPreviouslyModifiedAt < modifiedAt) {
      portalImpact.setModifiedAt(modifiedAt);
      portalImpact.setModifier(modifier);
    }
    Long previousTargetTag = portalImpact.getTargetTag();
    // A null targetTag never clears the stored one. With 7 stored, 5 is ignored and 9 replaces it.
    if (targetTag != null && (previousTargetTag == null || previousTargetTag < targetTag)) {
      portalImpact.setTargetTag(targetTag);
    }
    // These two fields are replaced on every update, so the last caller's values remain.
    portalImpact.setAffectedPrecedentTypedUuid(affectedPrecedentTypedUuid);
    portalImpact.setPublishReason(publishReason);
  }

  public Collection<PortalImpact> getPortalImpacts() {
    // Returns the map's live values view, so records added later also appear in it.
    return portalUuidToImpactMap.values();
  }

  /**
   * Plain mutable holder; all merge rules live in updatePortalImpactModifier.
   */
  static class PortalImpact {
    private String portalUuid;
    private String modifier;
    private Long modifiedAt;
    private Long targetTag;
    private TypedUuid affectedPrecedentTypedUuid;
    private PublishReason publishReason;

    PortalImpact(String portalUuid) {
      this.portalUuid = portalUuid;
    }

    public void setPortalUuid(String portalUuid) {
      this.portalUuid = portalUuid;
    }

    public String getPortalUuid() {
      return portalUuid;
    }

    public void setModifier(String userUuid) {
      this.modifier = userUuid;
    }

    public String getModifier() {
      return modifier;
    }

    public void setModifiedAt(Long modifiedAt) {
      this.modifiedAt = modifiedAt;
    }

    public Long getModifiedAt() {
      return modifiedAt;
    }

    public void setTargetTag(Long targetTag) {
      this.targetTag = targetTag;
    }

    public Long getTargetTag() {
      return targetTag;
    }

    public void setAffectedPrecedentTypedUuid(TypedUuid typedUuid) {
      this.affectedPrecedentTypedUuid = typedUuid;
    }

    public TypedUuid getAffectedPrecedentTypedUuid() {
      return affectedPrecedentTypedUuid;
    }

    public void setPublishReason(PublishReason publishReason) {
      this.publishReason = publishReason;
    }

    public PublishReason getPublishReason() {
      return publishReason;
    }
  }
}
