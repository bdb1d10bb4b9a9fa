// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginAccessor.
package com.atlassian.plugin;

import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;

import java.util.Collection;
import java.util.List;

/** Looks up installed plugins and their module descriptors. */
public interface PluginAccessor {

    Collection<Plugin> getPlugins();

    Collection<Plugin> getEnabledPlugins();

    Plugin getPlugin(String key);

    Plugin getEnabledPlugin(String pluginKey);

    boolean isPluginEnabled(String key);

    boolean isPluginModuleEnabled(String completeKey);

    <M> ModuleDescriptor<M> getEnabledPluginModule(String completeKey);

    <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz);

    <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleDescriptorPredicate<M> moduleDescriptorPredicate);
}
