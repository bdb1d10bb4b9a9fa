// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.predicate.EnabledModulePredicate.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

/** Matches the module descriptors that are enabled. */
public class EnabledModulePredicate<T> implements ModuleDescriptorPredicate<T> {

    private final PluginAccessor pluginAccessor;

    public EnabledModulePredicate(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean matches(ModuleDescriptor<? extends T> moduleDescriptor) {
        return pluginAccessor.isPluginModuleEnabled(moduleDescriptor.getCompleteKey());
    }
}
