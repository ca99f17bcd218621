// Stand-in for the platform's plug-in identification: whether an installed plug-in provides interface
// components, and whether a module is a connected system template, as recorded when the plug-in was
// installed in the container.
package com.torneno.plugins;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

public final class PluginIdentificationModule {
  private PluginIdentificationModule() {
  }

  public static boolean isComponentPlugin(Plugin plugin) {
    return plugin instanceof ContainerManager.InstalledPlugin && ((ContainerManager.InstalledPlugin) plugin).componentPlugin;
  }

  public static boolean isConnectedSystemPluginModuleDescriptor(ModuleDescriptor<?> module) {
    return module instanceof ContainerManager.InstalledModule && ((ContainerManager.InstalledModule) module).connectedSystem;
  }
}
