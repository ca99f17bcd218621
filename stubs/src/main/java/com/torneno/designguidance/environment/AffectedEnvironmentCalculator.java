// Stand-in for the platform's design guidance hook: the environments in which an object is used.
package com.torneno.designguidance.environment;

import com.torneno.designguidance.DesignGuidanceEnvironment;

import java.util.Set;

public interface AffectedEnvironmentCalculator<T> {
  Set<DesignGuidanceEnvironment> getAffectedEnvironments(T object);
}
