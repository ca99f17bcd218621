// Stand-in for the platform's design guidance environments: where a design object is used.
package com.torneno.designguidance;

public enum DesignGuidanceEnvironment {
  PORTALS
}
