// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.module.ModuleFactory.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

/** Creates the module objects of module descriptors. */
public interface ModuleFactory {

    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException;
}
