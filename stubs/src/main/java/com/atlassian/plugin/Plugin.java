// Stand-in for the plug-in framework's plug-in: its name, state, artifact and modules.
package com.atlassian.plugin;

import java.util.Collection;

public interface Plugin {
  String getName();

  PluginState getPluginState();

  PluginArtifact getPluginArtifact();

  Collection<ModuleDescriptor<?>> getModuleDescriptors();
}
