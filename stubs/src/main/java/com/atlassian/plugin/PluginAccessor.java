// Stand-in for the plug-in framework's accessor: installed plug-ins by key, or those matching a test.
package com.atlassian.plugin;

import java.util.Collection;
import java.util.function.Predicate;

public interface PluginAccessor {
  /** The plug-in with that key, or null. */
  Plugin getPlugin(String key);

  Collection<Plugin> getPlugins(Predicate<Plugin> pluginPredicate);
}
