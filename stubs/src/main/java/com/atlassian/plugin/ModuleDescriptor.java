// Stand-in for the plug-in framework's module descriptor: one module a plug-in declares (see
// ContainerManager.module for the modules installed here).
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
}
