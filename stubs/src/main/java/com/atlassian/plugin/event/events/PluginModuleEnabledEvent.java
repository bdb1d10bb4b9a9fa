// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.event.events.PluginModuleEnabledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

/** Published when a module of an enabled plugin is enabled. */
public class PluginModuleEnabledEvent {

    private final ModuleDescriptor<?> module;

    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) {
        this.module = module;
    }

    public ModuleDescriptor<?> getModule() {
        return module;
    }
}
