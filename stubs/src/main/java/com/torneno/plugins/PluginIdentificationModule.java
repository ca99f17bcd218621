// Stand-in for the platform's plug-in identification: whether an installed plug-in provides interface
// components, as recorded when it was installed in the container.
package com.torneno.plugins;

import com.atlassian.plugin.Plugin;

public final class PluginIdentificationModule {
  private PluginIdentificationModule() {
  }

  public static boolean isComponentPlugin(Plugin plugin) {
    return plugin instanceof ContainerManager.InstalledPlugin && ((ContainerManager.InstalledPlugin) plugin).componentPlugin;
  }
}
