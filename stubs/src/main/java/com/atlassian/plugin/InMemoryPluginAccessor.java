// Stand-in for the host's (Atlassian plugin framework's) API: in-memory implementation of com.atlassian.plugin.PluginAccessor and PluginController.
package com.atlassian.plugin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the installed plugins in memory. A module is enabled when its plugin is enabled and the module has not
 * been disabled; plugin state changes and modules enabled again are published as plugin events.
 */
public class InMemoryPluginAccessor implements PluginAccessor, PluginController {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<String> disabledModuleKeys = new HashSet<>();
    private final EventPublisher eventPublisher;

    public InMemoryPluginAccessor(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Installs the plugin, an {@link OsgiPlugin}, in the state it reports (a new one is INSTALLED).
     */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public void enablePlugin(String key) {
        eventPublisher.publish(new PluginEnabledEvent(changeState(key, PluginState.ENABLED)));
    }

    public void disablePlugin(String key) {
        eventPublisher.publish(new PluginDisabledEvent(changeState(key, PluginState.DISABLED)));
    }

    public void uninstallPlugin(String key) {
        Plugin plugin = changeState(key, PluginState.UNINSTALLED);
        synchronized (this) {
            plugins.remove(key);
        }
        eventPublisher.publish(new PluginUninstalledEvent(plugin));
    }

    private synchronized Plugin changeState(String key, PluginState state) {
        Plugin plugin = plugins.get(key);
        if (plugin == null) {
            throw new PluginException("No plugin is installed with key '" + key + "'.");
        }
        ((OsgiPlugin) plugin).setPluginState(state);
        return plugin;
    }

    @Override
    public void enablePluginModule(String completeKey) {
        synchronized (this) {
            // Module state lives only in this in-memory set and is lost with the accessor, unlike
            // the plugin framework, which keeps it in its persistent state store.
            disabledModuleKeys.remove(completeKey);
        }
        ModuleDescriptor<?> module = getEnabledPluginModule(completeKey);
        if (module != null) {
            eventPublisher.publish(new PluginModuleEnabledEvent(module));
        }
    }

    @Override
    public synchronized void disablePluginModule(String completeKey) {
        // Only records the key and publishes no event, unlike the plugin framework, which
        // publishes a PluginModuleDisabledEvent.
        disabledModuleKeys.add(completeKey);
    }

    @Override
    public synchronized Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public synchronized Collection<Plugin> getEnabledPlugins() {
        List<Plugin> result = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            if (plugin.getPluginState() == PluginState.ENABLED) {
                result.add(plugin);
            }
        }
        return result;
    }

    @Override
    public synchronized Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public synchronized Plugin getEnabledPlugin(String pluginKey) {
        return isPluginEnabled(pluginKey) ? plugins.get(pluginKey) : null;
    }

    @Override
    public synchronized boolean isPluginEnabled(String key) {
        Plugin plugin = plugins.get(key);
        return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
    }

    @Override
    public synchronized boolean isPluginModuleEnabled(String completeKey) {
        return getEnabledPluginModule(completeKey) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <M> ModuleDescriptor<M> getEnabledPluginModule(String completeKey) {
        int colon = completeKey.indexOf(':');
        if (colon < 0 || !isPluginEnabled(completeKey.substring(0, colon)) || disabledModuleKeys.contains(completeKey)) {
            return null;
        }
        for (ModuleDescriptor<?> moduleDescriptor : plugins.get(completeKey.substring(0, colon)).getModuleDescriptors()) {
            if (completeKey.substring(colon + 1).equals(moduleDescriptor.getKey())) {
                return (ModuleDescriptor<M>) moduleDescriptor;
            }
        }
        return null;
    }

    @Override
    public synchronized <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz) {
        List<D> result = new ArrayList<>();
        for (Plugin plugin : getEnabledPlugins()) {
            for (ModuleDescriptor<?> moduleDescriptor : plugin.getModuleDescriptors()) {
                if (descriptorClazz.isInstance(moduleDescriptor) && !disabledModuleKeys.contains(moduleDescriptor.getCompleteKey())) {
                    result.add(descriptorClazz.cast(moduleDescriptor));
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleDescriptorPredicate<M> moduleDescriptorPredicate) {
        List<ModuleDescriptor<M>> result = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            for (ModuleDescriptor<?> moduleDescriptor : plugin.getModuleDescriptors()) {
                if (moduleDescriptorPredicate.matches((ModuleDescriptor<M>) moduleDescriptor)) {
                    result.add((ModuleDescriptor<M>) moduleDescriptor);
                }
            }
        }
        return result;
    }
}
