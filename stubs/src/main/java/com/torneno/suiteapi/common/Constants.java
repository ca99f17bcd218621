// Stand-in for the platform's shared constants: the sort orders.
package com.torneno.suiteapi.common;

public final class Constants {
  public static final Integer SORT_ORDER_ASCENDING = 0;

  private Constants() {
  }
}
