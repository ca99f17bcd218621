// Stand-in for the platform's portal design object, as the portal service stores it, or as a Portal
// CDT value describes it (its publish info, audit info and role map are the service's to keep).
package com.torneno.portal.persistence;

import com.torneno.security.acl.Role;
import com.torneno.security.acl.Roles;
import com.torneno.security.audit.AuditInfo;
import com.torneno.sites.backend.page.PageContainer;
import com.torneno.type.cdt.value.NavigationConfiguration;
import com.torneno.type.cdt.value.NavigationLevelRenderOptions;
import com.torneno.type.cdt.value.PortalDto;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Portal implements PageContainer<PortalPage> {
  public static final Set<Role> ALL_ROLES = ImmutableSet.of(Roles.PORTAL_ADMIN, Roles.PORTAL_EDITOR, Roles.PORTAL_VIEWER);

  /** Shapes of buttons, inputs and dialogs, stored by their text. */
  public enum Shape {
    SQUARED("SQUARED"), SEMI_ROUNDED("SEMI_ROUNDED"), ROUNDED("ROUNDED");

    private final String text;

    Shape(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }
  }

  /** Case of button labels, stored by its text. */
  public enum LabelCase {
    UPPERCASE("UPPERCASE"), MATCH_LABEL_PARAM("MATCH_LABEL_PARAM");

    private final String text;

    LabelCase(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }
  }

  private Long id;
  private String uuid;
  private String versionUuid;
  private String name;
  private String description;
  private String urlStub;
  private String displayName;
  private String hostname;
  private String serviceAccountUuid;
  private String recaptchaConnectedSystemUuid;
  private boolean shouldPublish;
  private boolean showNavigation;
  private List<PortalPage> pages = new ArrayList<>();
  private Shape buttonShape = Shape.SEMI_ROUNDED;
  private Shape inputShape = Shape.SQUARED;
  private Shape dialogShape = Shape.SEMI_ROUNDED;
  private LabelCase buttonLabelCase = LabelCase.MATCH_LABEL_PARAM;
  private String accentColor;
  private String loadingBarColor;
  private String primaryNavLayoutType = "HEADER_BAR";
  private String primaryNavBackgroundColor;
  private String primaryNavSelectedBackgroundColor;
  private String primaryNavLogoUuid;
  private String primaryNavLogoAltText;
  private boolean primaryNavShowDisplayName;
  private String faviconUuid;
  private boolean pwaEnabled;
  private String pwaShortName;
  private String pwaIconUuid;
  private PortalPublishInfo publishInfo = new PortalPublishInfo();
  private AuditInfo auditInfo = new AuditInfo();
  /** Role name to the users and groups that hold it. */
  private Map<String, Set<String>> roleMap = new HashMap<>();

  public Portal() {
  }

  /** The portal the value describes; shapes and label case not given keep their defaults. */
  public Portal(PortalDto dto) {
    id = dto.getId();
    uuid = dto.getUuid();
    versionUuid = dto.getVersionUuid();
    name = dto.getName();
    description = dto.getDescription();
    urlStub = dto.getUrlStub();
    displayName = dto.getDisplayName();
    hostname = dto.getHostname();
    serviceAccountUuid = dto.getServiceAccountUuid();
    recaptchaConnectedSystemUuid = dto.getRecaptchaConnectedSystemUuid();
    shouldPublish = dto.getShouldPublish();
    showNavigation = dto.isShowNavigation();
    pages = dto.getPages().stream().map(PortalPage::new).collect(Collectors.toList());
    buttonShape = dto.getButtonShape() == null ? buttonShape : Shape.valueOf(dto.getButtonShape());
    inputShape = dto.getInputShape() == null ? inputShape : Shape.valueOf(dto.getInputShape());
    dialogShape = dto.getDialogShape() == null ? dialogShape : Shape.valueOf(dto.getDialogShape());
    buttonLabelCase = dto.getButtonLabelCase() == null ? buttonLabelCase : LabelCase.valueOf(dto.getButtonLabelCase());
    accentColor = dto.getAccentColor();
    loadingBarColor = dto.getLoadingBarColor();
    faviconUuid = dto.getFaviconUuid();
    pwaEnabled = dto.isPwaEnabled();
    pwaShortName = dto.getPwaShortName();
    pwaIconUuid = dto.getPwaIconUuid();
    NavigationConfiguration navigation = dto.getNavigationConfiguration();
    NavigationLevelRenderOptions primary = navigation == null ? null : navigation.getPrimaryNavigationRenderOptions();
    if (primary != null) {
      primaryNavLayoutType = primary.getLayoutType();
      primaryNavBackgroundColor = primary.getBackgroundColor();
      primaryNavSelectedBackgroundColor = primary.getSelectedTabBackgroundColor();
      primaryNavLogoUuid = primary.getLogoUuid();
      primaryNavLogoAltText = primary.getLogoAltText();
      primaryNavShowDisplayName = primary.isShowDisplayName();
    }
  }

  /** Every page, with the pages of each group in place of the group. */
  public static Stream<PortalPage> getFlattenedNestedPages(List<PortalPage> pages) {
    return pages.stream().flatMap(page -> page.getChildren().isEmpty()
        ? Stream.of(page) : getFlattenedNestedPages(page.getChildren()));
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getVersionUuid() {
    return versionUuid;
  }

  public void setVersionUuid(String versionUuid) {
    this.versionUuid = versionUuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getServiceAccountUuid() {
    return serviceAccountUuid;
  }

  public void setServiceAccountUuid(String serviceAccountUuid) {
    this.serviceAccountUuid = serviceAccountUuid;
  }

  public String getRecaptchaConnectedSystemUuid() {
    return recaptchaConnectedSystemUuid;
  }

  public void setRecaptchaConnectedSystemUuid(String recaptchaConnectedSystemUuid) {
    this.recaptchaConnectedSystemUuid = recaptchaConnectedSystemUuid;
  }

  public boolean getShouldPublish() {
    return shouldPublish;
  }

  public void setShouldPublish(boolean shouldPublish) {
    this.shouldPublish = shouldPublish;
  }

  public boolean isShowNavigation() {
    return showNavigation;
  }

  public void setShowNavigation(boolean showNavigation) {
    this.showNavigation = showNavigation;
  }

  public List<PortalPage> getPages() {
    return pages;
  }

  public void setPages(List<PortalPage> pages) {
    this.pages = pages;
  }

  public Shape getButtonShape() {
    return buttonShape;
  }

  public void setButtonShape(Shape buttonShape) {
    this.buttonShape = buttonShape;
  }

  public Shape getInputShape() {
    return inputShape;
  }

  public void setInputShape(Shape inputShape) {
    this.inputShape = inputShape;
  }

  public Shape getDialogShape() {
    return dialogShape;
  }

  public void setDialogShape(Shape dialogShape) {
    this.dialogShape = dialogShape;
  }

  public LabelCase getButtonLabelCase() {
    return buttonLabelCase;
  }

  public void setButtonLabelCase(LabelCase buttonLabelCase) {
    this.buttonLabelCase = buttonLabelCase;
  }

  public String getAccentColor() {
    return accentColor;
  }

  public void setAccentColor(String accentColor) {
    this.accentColor = accentColor;
  }

  public String getLoadingBarColor() {
    return loadingBarColor;
  }

  public void setLoadingBarColor(String loadingBarColor) {
    this.loadingBarColor = loadingBarColor;
  }

  public String getPrimaryNavLayoutType() {
    return primaryNavLayoutType;
  }

  public void setPrimaryNavLayoutType(String primaryNavLayoutType) {
    this.primaryNavLayoutType = primaryNavLayoutType;
  }

  public String getPrimaryNavBackgroundColor() {
    return primaryNavBackgroundColor;
  }

  public void setPrimaryNavBackgroundColor(String primaryNavBackgroundColor) {
    this.primaryNavBackgroundColor = primaryNavBackgroundColor;
  }

  public String getPrimaryNavSelectedBackgroundColor() {
    return primaryNavSelectedBackgroundColor;
  }

  public void setPrimaryNavSelectedBackgroundColor(String primaryNavSelectedBackgroundColor) {
    this.primaryNavSelectedBackgroundColor = primaryNavSelectedBackgroundColor;
  }

  public String getPrimaryNavLogoUuid() {
    return primaryNavLogoUuid;
  }

  public void setPrimaryNavLogoUuid(String primaryNavLogoUuid) {
    this.primaryNavLogoUuid = primaryNavLogoUuid;
  }

  public String getPrimaryNavLogoAltText() {
    return primaryNavLogoAltText;
  }

  public void setPrimaryNavLogoAltText(String primaryNavLogoAltText) {
    this.primaryNavLogoAltText = primaryNavLogoAltText;
  }

  public boolean isPrimaryNavShowDisplayName() {
    return primaryNavShowDisplayName;
  }

  public void setPrimaryNavShowDisplayName(boolean primaryNavShowDisplayName) {
    this.primaryNavShowDisplayName = primaryNavShowDisplayName;
  }

  public String getFaviconUuid() {
    return faviconUuid;
  }

  public void setFaviconUuid(String faviconUuid) {
    this.faviconUuid = faviconUuid;
  }

  public boolean getPwaEnabled() {
    return pwaEnabled;
  }

  public void setPwaEnabled(boolean pwaEnabled) {
    this.pwaEnabled = pwaEnabled;
  }

  public String getPwaShortName() {
    return pwaShortName;
  }

  public void setPwaShortName(String pwaShortName) {
    this.pwaShortName = pwaShortName;
  }

  public String getPwaIconUuid() {
    return pwaIconUuid;
  }

  public void setPwaIconUuid(String pwaIconUuid) {
    this.pwaIconUuid = pwaIconUuid;
  }

  public PortalPublishInfo getPublishInfo() {
    return publishInfo;
  }

  public void setPublishInfo(PortalPublishInfo publishInfo) {
    this.publishInfo = publishInfo;
  }

  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  public Map<String, Set<String>> getRoleMap() {
    return roleMap;
  }

  public void setRoleMap(Map<String, Set<String>> roleMap) {
    this.roleMap = roleMap;
  }
}
