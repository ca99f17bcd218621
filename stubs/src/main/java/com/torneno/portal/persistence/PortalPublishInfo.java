// Stand-in for the platform's publish state of a portal, as stored beside it.
package com.torneno.portal.persistence;

import com.torneno.security.audit.AuditInfo;

public class PortalPublishInfo {
  private Long id;
  private Long version = 0L;
  private String portalUuid;
  private String testUuid;
  private String serverlessWebappUuid;
  private String lastComputedUrlStub;
  private String lastFullUrl;
  private PortalStatus status = PortalStatus.NEW;
  private Long targetTag = 0L;
  private Long appliedTag = 0L;
  private String mostRecentErrorJson;
  private AuditInfo auditInfo = new AuditInfo();
  private PublishReason publishReason;
  private String affectedPrecedentUuid;
  private String affectedPrecedentType;

  public PortalPublishInfo() {
  }

  /** A copy, so that callers change the stored state only through the portal service. */
  public PortalPublishInfo(PortalPublishInfo other) {
    id = other.id;
    version = other.version;
    portalUuid = other.portalUuid;
    testUuid = other.testUuid;
    serverlessWebappUuid = other.serverlessWebappUuid;
    lastComputedUrlStub = other.lastComputedUrlStub;
    lastFullUrl = other.lastFullUrl;
    status = other.status;
    targetTag = other.targetTag;
    appliedTag = other.appliedTag;
    mostRecentErrorJson = other.mostRecentErrorJson;
    auditInfo = new AuditInfo();
    auditInfo.setUpdatedBy(other.auditInfo.getUpdatedBy());
    auditInfo.setUpdatedTs(other.auditInfo.getUpdatedTs());
    publishReason = other.publishReason;
    affectedPrecedentUuid = other.affectedPrecedentUuid;
    affectedPrecedentType = other.affectedPrecedentType;
  }

  public boolean isPortalPublishedOrRepublished() {
    return status == PortalStatus.PUBLISH_REQUEST_SENT || status == PortalStatus.REPUBLISH_REQUEST_WITH_NEW_URL_SENT ||
        status == PortalStatus.REPUBLISH_REQUEST_WITH_SAME_URL_SENT;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getVersion() {
    return version;
  }

  public void setVersion(Long version) {
    this.version = version;
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public void setPortalUuid(String portalUuid) {
    this.portalUuid = portalUuid;
  }

  public String getTestUuid() {
    return testUuid;
  }

  public void setTestUuid(String testUuid) {
    this.testUuid = testUuid;
  }

  public String getServerlessWebappUuid() {
    return serverlessWebappUuid;
  }

  public void setServerlessWebappUuid(String serverlessWebappUuid) {
    this.serverlessWebappUuid = serverlessWebappUuid;
  }

  public String getLastComputedUrlStub() {
    return lastComputedUrlStub;
  }

  public void setLastComputedUrlStub(String lastComputedUrlStub) {
    this.lastComputedUrlStub = lastComputedUrlStub;
  }

  public String getLastFullUrl() {
    return lastFullUrl;
  }

  public void setLastFullUrl(String lastFullUrl) {
    this.lastFullUrl = lastFullUrl;
  }

  public PortalStatus getStatus() {
    return status;
  }

  public void setStatus(PortalStatus status) {
    this.status = status;
  }

  public Long getTargetTag() {
    return targetTag;
  }

  public void setTargetTag(Long targetTag) {
    this.targetTag = targetTag;
  }

  public Long getAppliedTag() {
    return appliedTag;
  }

  public void setAppliedTag(Long appliedTag) {
    this.appliedTag = appliedTag;
  }

  public String getMostRecentErrorJson() {
    return mostRecentErrorJson;
  }

  public void setMostRecentErrorJson(String mostRecentErrorJson) {
    this.mostRecentErrorJson = mostRecentErrorJson;
  }

  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  public PublishReason getPublishReason() {
    return publishReason;
  }

  public void setPublishReason(PublishReason publishReason) {
    this.publishReason = publishReason;
  }

  public String getAffectedPrecedentUuid() {
    return affectedPrecedentUuid;
  }

  public void setAffectedPrecedentUuid(String affectedPrecedentUuid) {
    this.affectedPrecedentUuid = affectedPrecedentUuid;
  }

  public String getAffectedPrecedentType() {
    return affectedPrecedentType;
  }

  public void setAffectedPrecedentType(String affectedPrecedentType) {
    this.affectedPrecedentType = affectedPrecedentType;
  }
}
