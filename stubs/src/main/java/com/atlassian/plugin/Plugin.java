// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.Plugin.
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.Collection;

/** An installed plugin with its modules and resources. */
public interface Plugin extends Resourced {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    ClassLoader getClassLoader();

    InputStream getResourceAsStream(String name);
}
