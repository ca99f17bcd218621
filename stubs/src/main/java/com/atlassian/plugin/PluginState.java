// Stand-in for the plug-in framework's plug-in states.
package com.atlassian.plugin;

public enum PluginState {
  ENABLED,
  DISABLED
}
