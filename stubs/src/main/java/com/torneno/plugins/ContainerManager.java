// Stand-in for the platform's plug-in container: one per JVM, holding the installed plug-ins in
// memory by key. Tests and the host install plug-ins through putPlugin.
package com.torneno.plugins;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginState;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ContainerManager {
  private static final ContainerManager INSTANCE = new ContainerManager();

  private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
  private final PluginAccessor pluginAccessor = new PluginAccessor() {
    @Override
    public Plugin getPlugin(String key) {
      return plugins.get(key);
    }

    @Override
    public Collection<Plugin> getPlugins(Predicate<Plugin> pluginPredicate) {
      return plugins.values().stream().filter(pluginPredicate).collect(Collectors.toList());
    }
  };

  private ContainerManager() {
  }

  public static ContainerManager getInstance() {
    return INSTANCE;
  }

  public PluginAccessor getPluginAccessor() {
    return pluginAccessor;
  }

  /** Installs (or replaces) the plug-in under the key, with the jar file as its artifact. */
  public Plugin putPlugin(String key, String name, PluginState state, File artifact, boolean componentPlugin) {
    Plugin plugin = new InstalledPlugin(name, state, artifact, componentPlugin);
    plugins.put(key, plugin);
    return plugin;
  }

  static final class InstalledPlugin implements Plugin {
    private final String name;
    private final PluginState state;
    private final File artifact;
    final boolean componentPlugin;

    InstalledPlugin(String name, PluginState state, File artifact, boolean componentPlugin) {
      this.name = name;
      this.state = state;
      this.artifact = artifact;
      this.componentPlugin = componentPlugin;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public PluginState getPluginState() {
      return state;
    }

    /** Null when the plug-in has no jar. */
    @Override
    public PluginArtifact getPluginArtifact() {
      return artifact == null ? null : new PluginArtifact() {
        @Override
        public String getName() {
          return artifact.getName();
        }

        @Override
        public File toFile() {
          return artifact;
        }
      };
    }
  }
}
