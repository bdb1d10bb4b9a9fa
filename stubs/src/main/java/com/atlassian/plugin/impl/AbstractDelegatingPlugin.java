// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.impl.AbstractDelegatingPlugin.
package com.atlassian.plugin.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/** A plugin that wraps another plugin and passes every call on to it. */
public abstract class AbstractDelegatingPlugin implements Plugin {

    private final Plugin delegate;

    public AbstractDelegatingPlugin(Plugin delegate) {
        this.delegate = delegate;
    }

    public Plugin getDelegate() {
        return delegate;
    }

    @Override
    public String getKey() {
        return delegate.getKey();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public PluginInformation getPluginInformation() {
        return delegate.getPluginInformation();
    }

    @Override
    public PluginState getPluginState() {
        return delegate.getPluginState();
    }

    @Override
    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return delegate.getModuleDescriptors();
    }

    @Override
    public ClassLoader getClassLoader() {
        return delegate.getClassLoader();
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return delegate.getResourceAsStream(name);
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors() {
        return delegate.getResourceDescriptors();
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors(String type) {
        return delegate.getResourceDescriptors(type);
    }

    @Override
    public ResourceDescriptor getResourceDescriptor(String type, String name) {
        return delegate.getResourceDescriptor(type, name);
    }
}
