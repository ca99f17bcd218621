// Stand-in for the plug-in framework's plug-in: its name, state and artifact.
package com.atlassian.plugin;

public interface Plugin {
  String getName();

  PluginState getPluginState();

  PluginArtifact getPluginArtifact();
}
