// Stand-in for the platform's metric rename helper: the help-text suffix naming a metric's full name.
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {
  private OldMetricsHandlerUtil() {
  }

  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return " (" + namespace + "_" + subsystem + "_" + name + ")";
  }
}
