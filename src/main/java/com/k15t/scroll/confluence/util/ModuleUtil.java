package com.k15t.scroll.confluence.util;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;

public class ModuleUtil {

    /**
     * Fetches the pluginAccessor component from the container on every call. Only enabled
     * descriptors of the given class are returned.
     */
    public static <AMD extends AbstractModuleDescriptor<?>> List<AMD> getAllModuleDescriptors(Class<AMD> clazz) {
        return ((PluginAccessor) ContainerManager.getComponent("pluginAccessor"))
                .getEnabledModuleDescriptorsByClass(clazz);
    }

    /**
     * Returns a Confluence pluggable module object for the given complete key. If no enabled plugin module exists for
     * the given complete key then a PluginException is raised. If the module object is not of the type
     * expected then a ClassCastException is raised.
     *
     * @param <Module>    the type of module expected for the given complete key
     * @param clazz       the class of the type of module expected for the given complete key
     * @param completeKey the complete key for the plugin module
     * @return the module object instance for the plugin module with the given key
     * @throws PluginException          if no plugin module exists or the plugin module is not enabled for the given
     *                                  complete key
     * @throws ClassCastException       if the module is not of the expected type specified
     */
    public static <Module> Module getModuleForCompleteKey(Class<Module> clazz, String completeKey) throws ClassCastException, PluginException {
        // Only enabled modules are found, so a disabled module raises the same PluginException as
        // a missing one.
        final ModuleDescriptor<?> md = ((PluginAccessor) ContainerManager.getComponent("pluginAccessor"))
                .getEnabledPluginModule(completeKey);
        if (md == null) {
            throw new PluginException("No enabled plugin module exists for complete key '" + completeKey + "'.");
        }

        final Object moduleObject = md.getModule();
        // isInstance checks against this exact Class object. A class with the same name from
        // another class loader fails, which is why the message names both loaders.
        if (clazz.isInstance(moduleObject)) {
            return clazz.cast(moduleObject);
        } else {
            throw new ClassCastException(new StringBuilder().append("The module returned by the plugin '")
                    .append(completeKey).append("' is of class '").append(moduleObject.getClass().getName())
                    .append("' loaded by '").append(moduleObject.getClass().getClassLoader()).append("' which is not ")
                    .append("assignment compatible with the requested class '").append(clazz.getName())
                    .append("' loaded by '").append(clazz.getClassLoader()).append("'.").toString());
        }
    }

}
