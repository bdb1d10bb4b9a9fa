// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.descriptors.AbstractModuleDescriptor.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/** Base of module descriptors: reads key, name, class, params and resources from the module element. */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {

    protected final ModuleFactory moduleFactory;
    protected String moduleClassName;
    protected Resources resources = new Resources(Collections.<ResourceDescriptor>emptyList());

    private Plugin plugin;
    private String key;
    private String name;
    private Map<String, String> params = Collections.emptyMap();

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    /**
     * Reads the attributes key, name and class, the {@code <param name value>} children and the
     * {@code <resource>} children.
     */
    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        // A missing key attribute is accepted here and leaves key null, so the complete key ends
        // in "null", unlike the plugin framework, which rejects a module without key with
        // PluginParseException.
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
        this.moduleClassName = element.attributeValue("class");
        Map<String, String> params = new LinkedHashMap<>();
        for (Object child : element.elements("param")) {
            Element param = (Element) child;
            params.put(param.attributeValue("name"), param.attributeValue("value", param.getTextTrim()));
        }
        this.params = Collections.unmodifiableMap(params);
        this.resources = Resources.fromXml(element);
    }

    @Override
    public abstract T getModule();

    /**
     * Loads the module class through the plugin's class loader.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getModuleClass() {
        try {
            // Loads the class on every call, so an unknown class name fails only here, whereas the
            // plugin framework loads the module class during init.
            return (Class<T>) plugin.getClassLoader().loadClass(moduleClassName);
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("Cannot load class '" + moduleClassName + "' of module '" + getCompleteKey() + "'.", e);
        }
    }

    @Override
    public String getCompleteKey() {
        return getPluginKey() + ":" + key;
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
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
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
