// Stand-in for the platform's feature toggle declaration: a toggle's name and its default.
package com.torneno.features.internal;

public class FeatureToggleDefinition {
  private final String name;
  private final boolean enabledByDefault;

  public FeatureToggleDefinition(String name, boolean enabledByDefault) {
    this.name = name;
    this.enabledByDefault = enabledByDefault;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }
}
