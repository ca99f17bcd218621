// Stand-in for the platform's type ids.
package com.torneno.type;

public final class AppianTypeLong {
  public static final Long INTEGER = 1L;
  public static final Long STRING = 3L;
  public static final Long BOOLEAN = 25L;
  public static final Long LIST_OF_STRING = 103L;
  public static final Long MAP = 60L;
  public static final Long LIST_OF_MAP = 160L;
  public static final Long DICTIONARY = 93L;
  public static final Long DOCUMENT = 40L;
  public static final Long DATA_STORE = 41L;
  /** The Portal CDT (PortalDtoConstants.QNAME). */
  public static final Long PORTAL_DTO = 4202L;

  private AppianTypeLong() {
  }
}
