// Stand-in for the platform's test detector: true when the calling thread runs under JUnit.
package com.torneno.suiteapi.common;

public final class TestLocation {
  private TestLocation() {
  }

  public static boolean isInTestCode() {
    return StackWalker.getInstance()
        .walk(frames -> frames.anyMatch(frame -> frame.getClassName().startsWith("org.junit.")));
  }
}
