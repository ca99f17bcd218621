// Stand-in for the platform's plug-in container: one per JVM, holding the installed plug-ins in
// memory by key with the modules each declares. Tests and the host install plug-ins through putPlugin.
package com.torneno.plugins;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginArtifact;
import com.atlassian.plugin.PluginState;

import java.io.File;
import java.util.Collection;
import java.util.List;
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

  /** Installs (or replaces) the plug-in under the key, with the jar file as its artifact and its modules. */
  public Plugin putPlugin(String key, String name, PluginState state, File artifact, boolean componentPlugin,
      ModuleDescriptor<?>... modules) {
    Plugin plugin = new InstalledPlugin(name, state, artifact, componentPlugin, List.of(modules));
    plugins.put(key, plugin);
    return plugin;
  }

  /** A module for putPlugin: a connected system template or another kind of module. */
  public static ModuleDescriptor<?> module(boolean connectedSystem) {
    return new InstalledModule(connectedSystem);
  }

  static final class InstalledModule implements ModuleDescriptor<Object> {
    final boolean connectedSystem;

    InstalledModule(boolean connectedSystem) {
      this.connectedSystem = connectedSystem;
    }
  }

  static final class InstalledPlugin implements Plugin {
    private final String name;
    private final PluginState state;
    private final File artifact;
    final boolean componentPlugin;
    private final List<ModuleDescriptor<?>> modules;

    InstalledPlugin(String name, PluginState state, File artifact, boolean componentPlugin,
        List<ModuleDescriptor<?>> modules) {
      this.name = name;
      this.state = state;
      this.artifact = artifact;
      this.componentPlugin = componentPlugin;
      this.modules = modules;
    }

    @Override
    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
      return modules;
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
