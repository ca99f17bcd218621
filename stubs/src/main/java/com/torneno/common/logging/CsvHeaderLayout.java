// Stand-in for the platform's CSV header settings.
package com.torneno.common.logging;

public class CsvHeaderLayout {
  /** Whether each row starts with the event's time in milliseconds. */
  public enum TimestampFormat {
    NUMERIC_TIMESTAMP,
    NONE
  }
}
