// Stand-in for the platform's feature toggle client: a toggle is as a test or the host set it
// (setFeatureEnabled), else as configured (system property ae.featureToggles.<name>, see
// FeatureToggleConfiguration), else the default of its FeatureToggleDefinition bean, else off.
// getAllFeatureToggles gives every toggle that is defined or set, with its value.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectProvider;

public class FeatureToggleClient {
  private final Map<String, Boolean> toggles = new ConcurrentHashMap<>();
  private final ObjectProvider<FeatureToggleDefinition> definitions;

  public FeatureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions) {
    this.definitions = definitions;
  }

  public void setFeatureEnabled(String name, boolean enabled) {
    toggles.put(name, enabled);
  }

  public boolean isFeatureEnabled(String name) {
    return getAllFeatureToggles().getOrDefault(name, false);
  }

  public Map<String, Boolean> getAllFeatureToggles() {
    Map<String, Boolean> all = new HashMap<>();
    definitions.forEach(definition -> all.put(definition.getName(), definition.isEnabledByDefault()));
    all.putAll(new FeatureToggleConfiguration().getAllFeatureToggles());
    all.putAll(toggles);
    return all;
  }
}
