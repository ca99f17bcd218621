/*
 * Flattens a PortalsStats snapshot into one CSV log row, and builds the matching header row.
 * PortalsColumn fixes the column order. Layout walks PortalsColumn.values() to produce header
 * names, and getStatsAsList walks the same values in the same order to produce the data. Three
 * placeholder constants each expand into a run of columns indexed by a count, and both walks must
 * expand them with identical bounds and order, or values land under the wrong header. As written,
 * the header has 88 entries: "Timestamp", 51 regular columns and 36 expanded ones. The data list
 * has 87 entries, because it holds no timestamp value.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;
import com.torneno.portal.monitoring.PortalsStats;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Metrics describing portal usage, written to the portals metrics log.
 */
public final class PortalsMetrics {
  /**
   * Caps the count-indexed runs. Page counts run 1..10, giving 10 columns. Page groups and nested
   * pages each run 0..10, giving 11 columns each.
   */
  private static final long MAX_PAGES = 10;
  /**
   * Component plugin counts run 1..4, giving 4 columns. Only the header text marks the last one as
   * "or more"; whether the count it retrieves includes higher values depends on PortalsStats.
   */
  private static final long MAX_COMPONENT_PLUGINS = 4;

  /**
   * Private constructor: the outer class only holds static members and nested types.
   */
  private PortalsMetrics() {}

  /**
   * Enumeration of the columns in the portal designer metrics log file, each
   * associated with the method in {@link PortalsStats} that retrieves it.
   * Note that the place holder columns for total portal page count,
   * page groups and component plugin usage have no retrieval function.
   */
  public enum PortalsColumn {
    /**
     * Declaration order is the CSV column order, because both the header and data builders iterate
     * values(). Inserting, removing or reordering a constant shifts every later column in both
     * rows at once.
     */
    TOTAL_PORTALS("Number of Portals", PortalsStats::getNumberOfPortals),
    MINIMUM_ROLE_MAP_ENTRIES("Minimum number of role map entries", PortalsStats::getMinimumNumberOfRoleMapEntries),
    MAXIMUM_ROLE_MAP_ENTRIES("Maximum number of role map entries", PortalsStats::getMaximumNumberOfRoleMapEntries),
    AVERAGE_ROLE_MAP_ENTRIES("Average number of role map entries", PortalsStats::getAverageNumberOfRoleMapEntries),
    SQUARED_BUTTON_SHAPE("Portals with Squared Button Shape", PortalsStats::getNumberOfPortalsWithSquaredButtonShape),
    SEMI_ROUNDED_BUTTON_SHAPE("Portals with Semi-Rounded Button Shape", PortalsStats::getNumberOfPortalsWithSemiRoundedButtonShape),
    ROUNDED_BUTTON_SHAPE("Portals with Rounded Button Shape", PortalsStats::getNumberOfPortalsWithRoundedButtonShape),
    DEFAULT_LOADING_BAR_COLOR("Portals with Default Loading Bar Color", PortalsStats::getNumberOfPortalsWithDefaultLoadingBarColor),
    HEX_LOADING_BAR_COLOR("Portals with Hex Loading Bar Color", PortalsStats::getNumberOfPortalsWithHexLoadingBarColor),
    SQUARED_INPUT_SHAPE("Portals with Squared Input Shape", PortalsStats::getNumberOfPortalsWithSquaredInputShape),
    SEMI_ROUNDED_INPUT_SHAPE("Portals with Semi-Rounded Input Shape", PortalsStats::getNumberOfPortalsWithSemiRoundedInputShape),
    PORTALS_WITH_SERVICE_ACCOUNT("Portals with a service account specified", PortalsStats::getNumberOfPortalsWithServiceAccounts),
    PUBLISHED_PORTALS("Portals that are published", PortalsStats::getNumberOfPublishedPortals),
    UNPUBLISHED_PORTALS("Portals that are unpublished", PortalsStats::getNumberOfUnpublishedPortals),
    RECAPTCHA("Portals with Recaptcha", PortalsStats::getNumberOfPortalsWithRecaptcha),
    PWA_ENABLED("Portals configured as PWA", PortalsStats::getNumberOfPortalsWithPwaEnabled),

    TOTAL_PAGES("Number of pages", PortalsStats::getNumberOfPortalPages),
    SHOW_NAVIGATION("Number of portals with header bar", PortalsStats::getNumberOfPortalsWithShowNavigation),
    SINGLE_PAGE_PORTALS("Number of single page portals with header bar", PortalsStats::getNumberOfSinglePagePortalsWithShowNavigation),
    DISPLAY_NAME_SHOWN("Number of portals with display name shown in header bar", PortalsStats::getNumberOfPortalsWithDisplayNameShown),
    DEFAULT_NAVIGATION_BAR_COLOR("Number of portals with default header bar color", PortalsStats::getNumberOfPortalsWithDefaultNavigationBarColor),
    HEX_NAVIGATION_BAR_COLOR("Number of portals with hex header bar color", PortalsStats::getNumberOfPortalsWithHexNavigationBarColor),
    DEFAULT_SELECTED_HIGHLIGHT_COLOR("Number of portals with default selected tab highlight color", PortalsStats::getNumberOfPortalsWithDefaultSelectedHighlightColor),
    HEX_SELECTED_HIGHLIGHT_COLOR("Number of portals with hex selected tab highlight color", PortalsStats::getNumberOfPortalsWithHexSelectedHighlightColor),
    RECORD_BACKED_PIE_CHARTS("Number of record-backed pie charts in portals", PortalsStats::getNumberOfRecordBackedPieChartsInPortals),
    RECORD_BACKED_BAR_CHARTS("Number of record-backed bar charts in portals", PortalsStats::getNumberOfRecordBackedBarChartsInPortals),
    RECORD_BACKED_SCATTER_CHARTS("Number of record-backed scatter charts in portals", PortalsStats::getNumberOfRecordBackedScatterChartsInPortals),
    RECORD_BACKED_LINE_CHARTS("Number of record-backed line charts in portals", PortalsStats::getNumberOfRecordBackedLineChartsInPortals),
    RECORD_BACKED_AREA_CHARTS("Number of record-backed area charts in portals", PortalsStats::getNumberOfRecordBackedAreaChartsInPortals),
    RECORD_BACKED_COLUMN_CHARTS("Number of record-backed column charts in portals", PortalsStats::getNumberOfRecordBackedColumnChartsInPortals),
    RECORD_BACKED_CARD_CHOICES("Number of record-backed card choices in portals", PortalsStats::getNumberOfRecordBackedCardChoicesInPortals),
    RECORD_BACKED_GRID_FIELDS("Number of record-backed grid fields in portals", PortalsStats::getNumberOfRecordBackedGridFieldsInPortals),

    /**
     * The null retriever marks a placeholder. Calling getDataForColumn on it would throw a
     * NullPointerException, so both builders handle the three placeholders in their own branches
     * before reaching the generic case.
     */
    PAGE_COUNT_PLACEHOLDER("Placeholder for Total Portal Page Count Metrics", null),
    RULE_INPUTS("Number of portals using rule inputs", PortalsStats::getNumberOfPortalsUsingRuleInputs),
    SECURE_URL_RULE_INPUTS("Number of portals using secure context URLs", PortalsStats::getNumberOfPortalsUsingSecureUrlRuleInputs),
    PLAINTEXT_URL_RULE_INPUTS("Number of portals using plaintext context URLs", PortalsStats::getNumberOfPortalsUsingPlaintextUrlRuleInputs),
    DEFAULT_VALUES("Number of portals using default values", PortalsStats::getNumberOfPortalsWithDefaultValues),
    DEFAULT_VALUES_AS_PAGE_INPUTS("Number of portals using default values as page inputs", PortalsStats::getNumberOfPortalsWithDefaultValuesAsPageInputs),
    DEFAULT_VALUES_AS_RULE_INPUTS("Number of portals using default values as URL parameters", PortalsStats::getNumberOfPortalsWithDefaultValuesAsUrlParameters),
    PAGE_GROUP_PLACEHOLDER("Placeholder for Portal Page Group Metrics", null),

    HEADER_BAR_PRIMARY_LAYOUT("Number of portals with HEADER BAR Primary Navigation Layout", PortalsStats::getNumberOfPortalsWithHeaderBarPrimaryNavLayout),
    SIDEBAR_PRIMARY_LAYOUT("Number of portals with SIDEBAR Primary Navigation Layout", PortalsStats::getNumberOfPortalsWithSidebarPrimaryNavLayout),
    HEADER_BAR_SHOW_DISPLAY_NAME("Number of portals with Show Display Name ON with HEADER BAR navigation layout", PortalsStats::getNumberOfPortalsWithHeaderBarShowDisplayName),
    SIDEBAR_SHOW_DISPLAY_NAME("Number of portals with Show Display Name ON with SIDEBAR navigation layout", PortalsStats::getNumberOfPortalsWithSidebarShowDisplayName),
    HEADER_BAR_SINGLE_PAGE_PORTALS("Number of single page portals with HEADER BAR navigation layout", PortalsStats::getNumberOfSinglePagePortalsHeaderBarNavigation),
    SIDEBAR_SINGLE_PAGE_PORTALS("Number of single page portals with SIDEBAR navigation layout", PortalsStats::getNumberOfSinglePagePortalsSidebarNavigation),
    PORTALS_USING_COMPONENT_PLUGINS("Number of portals with component plugins", PortalsStats::getNumberOfPortalsWithComponentPlugins),

    COMPONENT_PLUGIN_USAGE_PLACEHOLDER("Placeholder for Component Plugin Usage Metrics", null),
    AUTOMATIC_CONTEXT_UPDATES("Number of portals with Automatic Context Updates enabled", PortalsStats::getNumberOfPortalsWithAutomaticContextUpdatesEnabled),
    UPPERCASE_BUTTON_LABEL_CASE("Number of portals with Uppercase Button Label Case", PortalsStats::getNumberOfPortalsWithUppercaseButtonLabelCase),
    MATCH_LABEL_PARAM_BUTTON_LABEL_CASE("Number of portals with Match Label Param Button Label Case", PortalsStats::getNumberOfPortalsWithMatchLabelParamButtonLabelCase),
    SQUARED_DIALOG_SHAPE("Number of portals with Squared Dialog Shape", PortalsStats::getNumberOfPortalsWithSquaredDialogShape),
    SEMI_ROUNDED_DIALOG_SHAPE("Number of portals with Semi-Rounded Dialog Shape", PortalsStats::getNumberOfPortalsWithSemiRoundedDialogShape),
    ROUNDED_DIALOG_SHAPE("Number of portals with Rounded Dialog Shape", PortalsStats::getNumberOfPortalsWithRoundedDialogShape);

    private final String label;
    /**
     * Holds the PortalsStats getter that supplies this column's value, or null for the three
     * placeholders.
     */
    private final transient Function<PortalsStats, Object> dataRetriever;

    PortalsColumn(String label, Function<PortalsStats, Object> dataRetriever) {
      this.label = label;
      this.dataRetriever = dataRetriever;
    }

    public String getColumnName() {
      return label;
    }

    /**
     * Applies the stored getter to the snapshot. The result is boxed to Object and logged as
     * returned.
     */
    Object getDataForColumn(PortalsStats stats) {
      return dataRetriever.apply(stats);
    }
  }

  /**
   * Passes the generated header list and a numeric timestamp format to CsvLayout, so each log
   * line's timestamp is written as a number.
   */
  public static class Layout extends CsvLayout {
    public Layout() {
      super(generateColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }

    /**
     * Generates the column names that need to be in the log.
     * Each regular column gets its own header, while each placeholder column
     * expands into one header per counted value.
     */
    private static List<String> generateColumnNames() {
      List<String> columns = Lists.newArrayList();

      // Timestamp heads the header list. getStatsAsList adds no matching value, so every data
      // value sits one position after its header.
      columns.add("Timestamp");

      for (PortalsColumn column : PortalsColumn.values()) {
        // Enum constants are singletons, so equals here is an identity check.
        if (PortalsColumn.PAGE_COUNT_PLACEHOLDER.equals(column)) {
          for (long i = 1; i <= MAX_PAGES; i++) {
            // i == 1 drops the plural: i = 1 gives "Number of Portals with 1 Page", and i = 2
            // gives "Number of Portals with 2 Pages".
            columns.add("Number of Portals with " + i + " Page" + (i == 1 ? "" : "s"));
          }
        } else if (PortalsColumn.PAGE_GROUP_PLACEHOLDER.equals(column)) {
          // Starts at 0, unlike the page-count run, so a column exists for portals with no page
          // groups. Example: i = 0 gives "Number of Portals with 0 Page Groups".
          for (long i = 0; i <= MAX_PAGES; i++) {
            columns.add("Number of Portals with " + i + " Page Group" + (i == 1 ? "" : "s"));
          }
          // Second run for the same placeholder, emitted after all page-group columns.
          // getStatsAsList must keep this group-count-then-nested-page order.
          for (long i = 0; i <= MAX_PAGES; i++) {
            columns.add("Number of Portals with at Least One Group That Has " + i + " Nested Page" + (i == 1 ? "" : "s"));
          }
        } else if (PortalsColumn.COMPONENT_PLUGIN_USAGE_PLACEHOLDER.equals(column)) {
          for (long i = 1; i <= MAX_COMPONENT_PLUGINS; i++) {
            // Only the final index gets the " or more" suffix. i = 4 gives "Number of Portals
            // using 4 or more Component Plugins", while i = 1 gives "Number of Portals using 1
            // Component Plugin".
            columns.add("Number of Portals using " + i + (i == MAX_COMPONENT_PLUGINS ? " or more" : "") + " Component Plugin" + (i == 1 ? "" : "s"));
          }
        } else {
          columns.add(column.getColumnName());
        }
      }
      return columns;
    }
  }

  /**
   * Produces one value per non-timestamp header, in header order, for the logger to write as a CSV
   * row. Any change to a loop bound or branch here needs the same change in generateColumnNames.
   */
  static List<Object> getStatsAsList(PortalsStats stats) {
    List<Object> dataList = new ArrayList<>();
    for (PortalsColumn column : PortalsColumn.values()) {
      if (PortalsColumn.PAGE_COUNT_PLACEHOLDER.equals(column)) {
        // Same 1..MAX_PAGES bounds as the page-count headers, so index i fills the column labeled
        // "i Page(s)".
        for (long i = 1; i <= MAX_PAGES; i++) {
          dataList.add(stats.getNumberOfPortalsWithNumPages(i));
        }
      } else if (PortalsColumn.PAGE_GROUP_PLACEHOLDER.equals(column)) {
        // Uses 0..MAX_PAGES to match the page-group headers, including the zero column.
        for (long i = 0; i <= MAX_PAGES; i++) {
          dataList.add(stats.getNumberOfPortalsWithNumPageGroups(i));
        }
        for (long i = 0; i <= MAX_PAGES; i++) {
          // Follows the page-group values, mirroring the header order. Index i fills "at Least One
          // Group That Has i Nested Page(s)".
          dataList.add(stats.getNumberOfPortalsWithNumPagesPerPageGroup(i));
        }
      } else if (PortalsColumn.COMPONENT_PLUGIN_USAGE_PLACEHOLDER.equals(column)) {
        for (long i = 1; i <= MAX_COMPONENT_PLUGINS; i++) {
          // Same 1..MAX_COMPONENT_PLUGINS bounds as the headers. The value at i = 4 fills the "4
          // or more" column.
          dataList.add(stats.getNumberOfPortalsWithNumComponentPlugins(i));
        }
      } else {
        // Regular columns take their value from the column's own getter. This branch is reached
        // only for constants with a non-null retriever, because the placeholders are caught above.
        dataList.add(column.getDataForColumn(stats));
      }
    }
    return dataList;
  }
}
