// Stand-in for the platform's portal usage statistics, counted from the portals the portal service
// holds. Counts that only the portals' interfaces could give (rule inputs, default values,
// record-backed components, component plugins, automatic context updates) stay 0 here.
package com.torneno.portal.monitoring;

import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalPage;
import com.torneno.portal.persistence.PortalStatus;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class PortalsStats {
  private static final String SIDEBAR = "SIDEBAR";

  private final List<Portal> portals;

  public PortalsStats(List<Portal> portals) {
    this.portals = portals;
  }

  private long count(Predicate<Portal> predicate) {
    return portals.stream().filter(predicate).count();
  }

  private static boolean isSet(String value) {
    return value != null && !value.isEmpty();
  }

  private static long roleMapEntries(Portal portal) {
    return portal.getRoleMap().values().stream().mapToLong(Set::size).sum();
  }

  private static boolean isSidebar(Portal portal) {
    return SIDEBAR.equals(portal.getPrimaryNavLayoutType());
  }

  private static long groups(Portal portal) {
    return portal.getPages().stream().filter(page -> !page.getChildren().isEmpty()).count();
  }

  public long getNumberOfPortals() {
    return portals.size();
  }

  public long getMinimumNumberOfRoleMapEntries() {
    return portals.stream().mapToLong(PortalsStats::roleMapEntries).min().orElse(0);
  }

  public long getMaximumNumberOfRoleMapEntries() {
    return portals.stream().mapToLong(PortalsStats::roleMapEntries).max().orElse(0);
  }

  public double getAverageNumberOfRoleMapEntries() {
    return portals.stream().mapToLong(PortalsStats::roleMapEntries).average().orElse(0);
  }

  public long getNumberOfPortalsWithSquaredButtonShape() {
    return count(p -> p.getButtonShape() == Portal.Shape.SQUARED);
  }

  public long getNumberOfPortalsWithSemiRoundedButtonShape() {
    return count(p -> p.getButtonShape() == Portal.Shape.SEMI_ROUNDED);
  }

  public long getNumberOfPortalsWithRoundedButtonShape() {
    return count(p -> p.getButtonShape() == Portal.Shape.ROUNDED);
  }

  public long getNumberOfPortalsWithDefaultLoadingBarColor() {
    return count(p -> !isSet(p.getLoadingBarColor()));
  }

  public long getNumberOfPortalsWithHexLoadingBarColor() {
    return count(p -> isSet(p.getLoadingBarColor()));
  }

  public long getNumberOfPortalsWithSquaredInputShape() {
    return count(p -> p.getInputShape() == Portal.Shape.SQUARED);
  }

  public long getNumberOfPortalsWithSemiRoundedInputShape() {
    return count(p -> p.getInputShape() == Portal.Shape.SEMI_ROUNDED);
  }

  public long getNumberOfPortalsWithServiceAccounts() {
    return count(p -> isSet(p.getServiceAccountUuid()));
  }

  public long getNumberOfPublishedPortals() {
    return count(p -> p.getPublishInfo().isPortalPublishedOrRepublished());
  }

  public long getNumberOfUnpublishedPortals() {
    return count(p -> !p.getPublishInfo().isPortalPublishedOrRepublished()
        && p.getPublishInfo().getStatus() != PortalStatus.NEW);
  }

  public long getNumberOfPortalsWithRecaptcha() {
    return count(p -> isSet(p.getRecaptchaConnectedSystemUuid()));
  }

  public long getNumberOfPortalsWithPwaEnabled() {
    return count(Portal::getPwaEnabled);
  }

  public long getNumberOfPortalPages() {
    return portals.stream().mapToLong(p -> Portal.getFlattenedNestedPages(p.getPages()).count()).sum();
  }

  public long getNumberOfPortalsWithShowNavigation() {
    return count(Portal::isShowNavigation);
  }

  public long getNumberOfSinglePagePortalsWithShowNavigation() {
    return count(p -> p.isShowNavigation() && p.getPages().size() == 1);
  }

  public long getNumberOfPortalsWithDisplayNameShown() {
    return count(p -> p.isShowNavigation() && p.isPrimaryNavShowDisplayName());
  }

  public long getNumberOfPortalsWithDefaultNavigationBarColor() {
    return count(p -> p.isShowNavigation() && !isSet(p.getPrimaryNavBackgroundColor()));
  }

  public long getNumberOfPortalsWithHexNavigationBarColor() {
    return count(p -> p.isShowNavigation() && isSet(p.getPrimaryNavBackgroundColor()));
  }

  public long getNumberOfPortalsWithDefaultSelectedHighlightColor() {
    return count(p -> p.isShowNavigation() && !isSet(p.getPrimaryNavSelectedBackgroundColor()));
  }

  public long getNumberOfPortalsWithHexSelectedHighlightColor() {
    return count(p -> p.isShowNavigation() && isSet(p.getPrimaryNavSelectedBackgroundColor()));
  }

  public long getNumberOfRecordBackedPieChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedBarChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedScatterChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedLineChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedAreaChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedColumnChartsInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedCardChoicesInPortals() {
    return 0;
  }

  public long getNumberOfRecordBackedGridFieldsInPortals() {
    return 0;
  }

  public long getNumberOfPortalsWithNumPages(long numPages) {
    return count(p -> Portal.getFlattenedNestedPages(p.getPages()).count() == numPages);
  }

  public long getNumberOfPortalsUsingRuleInputs() {
    return 0;
  }

  public long getNumberOfPortalsUsingSecureUrlRuleInputs() {
    return 0;
  }

  public long getNumberOfPortalsUsingPlaintextUrlRuleInputs() {
    return 0;
  }

  public long getNumberOfPortalsWithDefaultValues() {
    return 0;
  }

  public long getNumberOfPortalsWithDefaultValuesAsPageInputs() {
    return 0;
  }

  public long getNumberOfPortalsWithDefaultValuesAsUrlParameters() {
    return 0;
  }

  public long getNumberOfPortalsWithNumPageGroups(long numGroups) {
    return count(p -> groups(p) == numGroups);
  }

  public long getNumberOfPortalsWithNumPagesPerPageGroup(long numPages) {
    return count(p -> p.getPages().stream().map(PortalPage::getChildren)
        .anyMatch(children -> !children.isEmpty() && children.size() == numPages));
  }

  public long getNumberOfPortalsWithHeaderBarPrimaryNavLayout() {
    return count(p -> p.isShowNavigation() && !isSidebar(p));
  }

  public long getNumberOfPortalsWithSidebarPrimaryNavLayout() {
    return count(p -> p.isShowNavigation() && isSidebar(p));
  }

  public long getNumberOfPortalsWithHeaderBarShowDisplayName() {
    return count(p -> p.isShowNavigation() && !isSidebar(p) && p.isPrimaryNavShowDisplayName());
  }

  public long getNumberOfPortalsWithSidebarShowDisplayName() {
    return count(p -> p.isShowNavigation() && isSidebar(p) && p.isPrimaryNavShowDisplayName());
  }

  public long getNumberOfSinglePagePortalsHeaderBarNavigation() {
    return count(p -> p.isShowNavigation() && !isSidebar(p) && p.getPages().size() == 1);
  }

  public long getNumberOfSinglePagePortalsSidebarNavigation() {
    return count(p -> p.isShowNavigation() && isSidebar(p) && p.getPages().size() == 1);
  }

  public long getNumberOfPortalsWithComponentPlugins() {
    return 0;
  }

  public long getNumberOfPortalsWithNumComponentPlugins(long numPlugins) {
    return 0;
  }

  public long getNumberOfPortalsWithAutomaticContextUpdatesEnabled() {
    return 0;
  }

  public long getNumberOfPortalsWithUppercaseButtonLabelCase() {
    return count(p -> p.getButtonLabelCase() == Portal.LabelCase.UPPERCASE);
  }

  public long getNumberOfPortalsWithMatchLabelParamButtonLabelCase() {
    return count(p -> p.getButtonLabelCase() == Portal.LabelCase.MATCH_LABEL_PARAM);
  }

  public long getNumberOfPortalsWithSquaredDialogShape() {
    return count(p -> p.getDialogShape() == Portal.Shape.SQUARED);
  }

  public long getNumberOfPortalsWithSemiRoundedDialogShape() {
    return count(p -> p.getDialogShape() == Portal.Shape.SEMI_ROUNDED);
  }

  public long getNumberOfPortalsWithRoundedDialogShape() {
    return count(p -> p.getDialogShape() == Portal.Shape.ROUNDED);
  }
}
