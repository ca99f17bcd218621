// Stand-in for the platform's type ids of design objects.
package com.torneno.core.type;

public final class CoreTypeLong {
  public static final Long PORTAL = 4201L;

  private CoreTypeLong() {
  }
}
