// Stand-in for the platform's Portal CDT value: reads the fields of a Portal record, or is filled in
// field by field from a stored portal; the hostname may be replaced before the portal is published.
package com.torneno.type.cdt.value;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PortalDtoConstants;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PortalDto extends CdtValue {
  public PortalDto() {
    super(PortalDtoConstants.QNAME);
  }

  public PortalDto(Value value) {
    super(PortalDtoConstants.QNAME, value);
  }

  public Long getId() {
    return (Long) get("id");
  }

  public String getUuid() {
    return (String) get("uuid");
  }

  public String getName() {
    return (String) get("name");
  }

  public String getUrlStub() {
    return (String) get("urlStub");
  }

  public String getServiceAccountUuid() {
    return (String) get("serviceAccountUuid");
  }

  public String getRecaptchaConnectedSystemUuid() {
    return (String) get("recaptchaConnectedSystemUuid");
  }

  public boolean isShowNavigation() {
    return Boolean.TRUE.equals(get("showNavigation"));
  }

  /** Null when the portal has none. */
  public NavigationConfiguration getNavigationConfiguration() {
    Record record = (Record) get("navigationConfiguration");
    return record == null ? null : new NavigationConfiguration(record.getType().valueOf(record));
  }

  public String getHostname() {
    return (String) get("hostname");
  }

  public void setHostname(String hostname) {
    set("hostname", hostname);
  }

  public String getFaviconUuid() {
    return (String) get("faviconUuid");
  }

  public String getPwaIconUuid() {
    return (String) get("pwaIconUuid");
  }

  public String getCustomServerlessSailImage() {
    return (String) get("customServerlessSailImage");
  }

  /** The top-level pages in order; empty when there are none. */
  public List<PortalPageDto> getPages() {
    Record[] pages = (Record[]) get("pages");
    return pages == null ? List.of()
        : Arrays.stream(pages).map(page -> new PortalPageDto(page.getType().valueOf(page))).collect(Collectors.toList());
  }

  public String getAccentColor() {
    return (String) get("accentColor");
  }

  public String getLoadingBarColor() {
    return (String) get("loadingBarColor");
  }

  public boolean isPwaEnabled() {
    return Boolean.TRUE.equals(get("pwaEnabled"));
  }

  public String getDescription() {
    return (String) get("description");
  }

  public String getVersionUuid() {
    return (String) get("versionUuid");
  }

  public String getDisplayName() {
    return (String) get("displayName");
  }

  public String getButtonShape() {
    return (String) get("buttonShape");
  }

  public String getInputShape() {
    return (String) get("inputShape");
  }

  public String getDialogShape() {
    return (String) get("dialogShape");
  }

  public String getButtonLabelCase() {
    return (String) get("buttonLabelCase");
  }

  public boolean getShouldPublish() {
    return Boolean.TRUE.equals(get("shouldPublish"));
  }

  public String getPwaShortName() {
    return (String) get("pwaShortName");
  }

  public void setId(Long id) {
    set("id", id);
  }

  public void setUuid(String uuid) {
    set("uuid", uuid);
  }

  public void setName(String name) {
    set("name", name);
  }

  public void setDescription(String description) {
    set("description", description);
  }

  public void setUrlStub(String urlStub) {
    set("urlStub", urlStub);
  }

  public void setVersionUuid(String versionUuid) {
    set("versionUuid", versionUuid);
  }

  public void setDisplayName(String displayName) {
    set("displayName", displayName);
  }

  public void setButtonShape(String buttonShape) {
    set("buttonShape", buttonShape);
  }

  public void setInputShape(String inputShape) {
    set("inputShape", inputShape);
  }

  public void setDialogShape(String dialogShape) {
    set("dialogShape", dialogShape);
  }

  public void setButtonLabelCase(String buttonLabelCase) {
    set("buttonLabelCase", buttonLabelCase);
  }

  public void setFaviconUuid(String faviconUuid) {
    set("faviconUuid", faviconUuid);
  }

  public void setAccentColor(String accentColor) {
    set("accentColor", accentColor);
  }

  public void setLoadingBarColor(String loadingBarColor) {
    set("loadingBarColor", loadingBarColor);
  }

  public void setServiceAccountUuid(String serviceAccountUuid) {
    set("serviceAccountUuid", serviceAccountUuid);
  }

  public void setRecaptchaConnectedSystemUuid(String recaptchaConnectedSystemUuid) {
    set("recaptchaConnectedSystemUuid", recaptchaConnectedSystemUuid);
  }

  public void setShouldPublish(boolean shouldPublish) {
    set("shouldPublish", shouldPublish);
  }

  public void setPwaIconUuid(String pwaIconUuid) {
    set("pwaIconUuid", pwaIconUuid);
  }

  public void setPwaShortName(String pwaShortName) {
    set("pwaShortName", pwaShortName);
  }

  public void setPwaEnabled(boolean pwaEnabled) {
    set("pwaEnabled", pwaEnabled);
  }

  public void setShowNavigation(boolean showNavigation) {
    set("showNavigation", showNavigation);
  }

  public void setNavigationConfiguration(NavigationConfiguration navigationConfiguration) {
    set("navigationConfiguration", navigationConfiguration == null ? null : navigationConfiguration.toValue().getValue());
  }

  public void setPages(List<PortalPageDto> pages) {
    set("pages", pages.stream().map(PortalPageDto::record).toArray(Record[]::new));
  }

  public void setPublishInfo(PortalPublishInfoDto publishInfo) {
    set("publishInfo", publishInfo == null ? null : publishInfo.toValue().getValue());
  }

  public void setUpdatedByUsername(String updatedByUsername) {
    set("updatedByUsername", updatedByUsername);
  }

  public void setUpdatedTs(Timestamp updatedTs) {
    set("updatedTs", updatedTs);
  }
}
