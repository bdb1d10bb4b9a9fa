// Stand-in for the host's (Atlassian plugin framework's) API: Spring-based implementation of com.atlassian.plugin.module.ModuleFactory.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Creates a new, autowired instance of the named class (loaded by the descriptor's plugin) on every call: through its
 * constructor, or through its setters where it has a no-argument constructor.
 */
public class SpringModuleFactory implements ModuleFactory {

    private final AutowireCapableBeanFactory beanFactory;

    public SpringModuleFactory(AutowireCapableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException {
        try {
            return (T) beanFactory.createBean(moduleDescriptor.getPlugin().getClassLoader().loadClass(name),
                    AutowireCapableBeanFactory.AUTOWIRE_AUTODETECT, false);
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("Cannot load class '" + name + "' of module '" + moduleDescriptor.getCompleteKey() + "'.", e);
        }
    }
}
