// Stand-in for the platform's PortalPublishInfo CDT value: the publish state of a portal as a value.
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.cdt.PortalPublishInfoDtoConstants;

import java.sql.Timestamp;

public class PortalPublishInfoDto extends CdtValue {
  public PortalPublishInfoDto() {
    super(PortalPublishInfoDtoConstants.QNAME);
  }

  public void setId(Long id) {
    set("id", id);
  }

  public void setStatus(String status) {
    set("status", status);
  }

  public void setLastComputedUrlStub(String lastComputedUrlStub) {
    set("lastComputedUrlStub", lastComputedUrlStub);
  }

  public void setLastFullUrl(String lastFullUrl) {
    set("lastFullUrl", lastFullUrl);
  }

  public void setServerlessWebappUuid(String serverlessWebappUuid) {
    set("serverlessWebappUuid", serverlessWebappUuid);
  }

  public void setTestUuid(String testUuid) {
    set("testUuid", testUuid);
  }

  public void setTargetTag(Long targetTag) {
    set("targetTag", targetTag);
  }

  public void setAppliedTag(Long appliedTag) {
    set("appliedTag", appliedTag);
  }

  public void setMostRecentError(PortalPublishingErrorDto mostRecentError) {
    set("mostRecentError", mostRecentError == null ? null : mostRecentError.toValue().getValue());
  }

  public void setVersion(Long version) {
    set("version", version);
  }

  public void setUpdatedByUsername(String updatedByUsername) {
    set("updatedByUsername", updatedByUsername);
  }

  public void setUpdatedTs(Timestamp updatedTs) {
    set("updatedTs", updatedTs);
  }

  public void setAffectedPrecedentUuid(String affectedPrecedentUuid) {
    set("affectedPrecedentUuid", affectedPrecedentUuid);
  }

  public void setAffectedPrecedentType(String affectedPrecedentType) {
    set("affectedPrecedentType", affectedPrecedentType);
  }

  public void setPublishReason(String publishReason) {
    set("publishReason", publishReason);
  }
}
