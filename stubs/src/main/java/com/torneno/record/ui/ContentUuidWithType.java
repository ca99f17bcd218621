// Stand-in for the platform's content uuid with its content type: the content types named here.
package com.torneno.record.ui;

public final class ContentUuidWithType {
  private ContentUuidWithType() {
  }

  public enum ContentType {
    PORTAL
  }
}
