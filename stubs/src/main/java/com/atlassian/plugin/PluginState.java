// Stand-in for the plug-in framework's plug-in states (the one the module asks about).
package com.atlassian.plugin;

public enum PluginState {
  ENABLED
}
