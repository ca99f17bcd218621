// Stand-in for the platform's CSV log layout: a header line of column names, and each List message
// as one CSV row, after the event's timestamp when the format asks for it.
package com.torneno.common.logging;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class CsvLayout extends Layout {
  private final List<String> columnNames;
  private final CsvHeaderLayout.TimestampFormat timestampFormat;

  public CsvLayout(List<String> columnNames, CsvHeaderLayout.TimestampFormat timestampFormat) {
    this.columnNames = columnNames;
    this.timestampFormat = timestampFormat;
  }

  private static String cell(Object value) {
    String text = value == null ? "" : value.toString();
    if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
      return "\"" + text.replace("\"", "\"\"") + "\"";
    }
    return text;
  }

  @Override
  public String getHeader() {
    return columnNames.stream().map(CsvLayout::cell).collect(Collectors.joining(",")) + LINE_SEP;
  }

  @Override
  public String format(LoggingEvent event) {
    Object message = event.getMessage();
    List<?> values = message instanceof List ? (List<?>) message : List.of(String.valueOf(message));
    String row = values.stream().map(CsvLayout::cell).collect(Collectors.joining(","));
    if (timestampFormat == CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP) {
      row = event.getTimeStamp() + "," + row;
    }
    return row + LINE_SEP;
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
