// Stand-in for the platform's content constants: the current version and the sortable columns.
package com.torneno.suiteapi.content;

public final class ContentConstants {
  public static final Integer VERSION_CURRENT = -1;
  public static final Integer COLUMN_NAME = 1;

  private ContentConstants() {
  }
}
