/*
 * Base plugin module descriptor that runs after the framework's own parsing. It collects property
 * child elements into a read-only map of defaults and picks up the location of a configTemplate
 * resource. Each getModule call asks the module factory for an instance and, when that instance is
 * an Extension, stamps it with the descriptor's complete key.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.core.extension.Extension;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class BaseModuleDescriptor<T> extends AbstractModuleDescriptor<T> {

    protected Map<String, String> defaultProperties = new HashMap<String, String>();

    protected String configTemplateURL = null;

    public BaseModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);

        @SuppressWarnings({ "unchecked" })
        List<Element> propertyElements = element.elements("property");

        Map<String, String> properties = new HashMap<String, String>();

        for (Element child : propertyElements) {
            String name = child.attributeValue("name");
            String value = child.getTextTrim();

            // Properties without a name are dropped, a repeated name keeps its last value, and
            // values are the trimmed element text.
            if (!StringUtils.isBlank(name)) {
                properties.put(name, value);
            }

        }

        // The map becomes read-only once parsing ends, though setDefaultProperties can still
        // replace the whole map.
        defaultProperties = Collections.unmodifiableMap(properties);

        @SuppressWarnings({ "unchecked" })
        List<Element> resourceElements = element.elements("resource");
        for (Element child : resourceElements) {
            String name = child.attributeValue("name");

            // Only the first resource named configTemplate counts; the loop stops there.
            if ("configTemplate".equals(name)) {
                String location = child.attributeValue("location");
                // A configTemplate resource without a location attribute leaves the URL null.
                configTemplateURL = (location != null) ? location.trim() : location;
                break;
            }
        }
    }

    /**
     * Returns the module.
     */
    @Override
    public T getModule() {
        // The factory is asked on every call, and the type identifier is set on whatever it
        // returns.
        T module = moduleFactory.createModule(moduleClassName, this);
        if (module instanceof Extension) {
            ((Extension) module).setTypeIdentifier(getCompleteKey());
        }
        return module;
    }
    
    public Map<String, String> getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Map<String, String> defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    public String getConfigTemplateURL() {
        return configTemplateURL;
    }

    public void setConfigTemplateURL(String configTemplateURL) {
        this.configTemplateURL = configTemplateURL;
    }
}
