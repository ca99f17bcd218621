// Stand-in for the platform's type ids.
package com.torneno.type;

public final class AppianTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long STRING = 3L;
  public static final Long BOOLEAN = 25L;
  public static final Long LIST_OF_STRING = 103L;

  private AppianTypeLong() {
  }
}
