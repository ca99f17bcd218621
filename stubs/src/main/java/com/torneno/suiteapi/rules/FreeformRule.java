// Stand-in for the platform's rule (expression rule or interface) as the content service holds it.
package com.torneno.suiteapi.rules;

public class FreeformRule {
  private final String uuid;

  public FreeformRule(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
