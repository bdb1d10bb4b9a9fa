/*
 * Looks up plugin module descriptors through a PluginAccessor: either one enabled module by
 * complete key, or every enabled descriptor sharing the module class of an extension module
 * declared by the scroll base plugin.
 */
package com.k15t.scroll.confluence.util;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ScrollExtensionUtil {
    public static final String TEMPLATE_EXTENSION_MODULE_TYPE = "scroll-template";
    public static final String EXTENSION_PLUGIN_KEY = "com.k15t.scroll.scroll-base";

    public static ModuleDescriptor<Object> getModuleDescriptorByCompleteKey(PluginAccessor pluginAccessor,
            String completeKey) {
        return pluginAccessor.getEnabledPluginModule(completeKey);
    }

    /**
     * Returns an empty list when no module matches; otherwise the result holds every enabled
     * descriptor of the first match's module class, from any plugin.
     */
    public static List<ModuleDescriptor<Object>> getModuleDescriptorsForExtensionType(
            final PluginAccessor pluginAccessor, final String extensionModuleType) {
        ModuleDescriptorPredicate<Object> pred = new ModuleDescriptorPredicate<Object>() {
            @Override
            public boolean matches(ModuleDescriptor<? extends Object> moduleDescriptor) {
                // Key and plugin key are compared ignoring case, and only enabled modules of the
                // scroll base plugin qualify.
                return moduleDescriptor != null
                       && pluginAccessor.isPluginModuleEnabled(moduleDescriptor.getCompleteKey())
                       && moduleDescriptor.getKey().equalsIgnoreCase(extensionModuleType)
                       && moduleDescriptor.getPluginKey().equalsIgnoreCase(EXTENSION_PLUGIN_KEY);
            }
        };

        Collection<ModuleDescriptor<Object>> mds = pluginAccessor.getModuleDescriptors(pred);

        if (CollectionUtils.isEmpty(mds)) {
            return new ArrayList<ModuleDescriptor<Object>>();
        }

        // Only the first matching descriptor is used, in the collection's iteration order, and
        // only for its module class.
        ModuleDescriptor md = mds.iterator().next();

        return pluginAccessor.getEnabledModuleDescriptorsByClass(md.getModuleClass());
    }

}
