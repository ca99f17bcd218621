// Stand-in for the plug-in framework's plug-in artifact: the installed jar file and its name.
package com.atlassian.plugin;

import java.io.File;

public interface PluginArtifact {
  String getName();

  File toFile();
}
