// Stand-in for the platform's suite settings: the perf-log folder, from the system property
// ae.perflogs (default "perflogs" under the working directory, as in the log4j configuration).
package com.torneno.suite;

public class SuiteConfiguration {
  public String getAePerfLogs() {
    return System.getProperty("ae.perflogs", "perflogs");
  }
}
