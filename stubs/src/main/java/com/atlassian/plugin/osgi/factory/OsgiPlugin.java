// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.osgi.factory.OsgiPlugin.
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;

/** A plugin installed from a bundle jar: its class loader, manifest bundle, resources and modules. */
public class OsgiPlugin implements Plugin {

    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final ClassLoader classLoader;
    private final Bundle bundle;
    private final Resources resources;
    private final List<ModuleDescriptor<?>> moduleDescriptors = new CopyOnWriteArrayList<>();
    private volatile PluginState pluginState = PluginState.INSTALLED;

    public OsgiPlugin(String key, String name, PluginInformation pluginInformation, ClassLoader classLoader, Bundle bundle,
            Resources resources) {
        this.key = key;
        this.name = name;
        this.pluginInformation = pluginInformation;
        this.classLoader = classLoader;
        this.bundle = bundle;
        this.resources = resources;
    }

    public void addModuleDescriptor(ModuleDescriptor<?> moduleDescriptor) {
        moduleDescriptors.add(moduleDescriptor);
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * State changes here only through this setter, with no checks, while the host's plugin changes
     * it by being enabled or disabled, which starts or stops its bundle.
     */
    public void setPluginState(PluginState pluginState) {
        this.pluginState = pluginState;
    }

    @Override
    public PluginState getPluginState() {
        return pluginState;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    @Override
    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return Collections.unmodifiableList(moduleDescriptors);
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Reads a resource of the plugin jar; a leading slash is ignored.
     */
    @Override
    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors() {
        return resources.getResourceDescriptors();
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors(String type) {
        return resources.getResourceDescriptors(type);
    }

    @Override
    public ResourceDescriptor getResourceDescriptor(String type, String name) {
        return resources.getResourceDescriptor(type, name);
    }
}
