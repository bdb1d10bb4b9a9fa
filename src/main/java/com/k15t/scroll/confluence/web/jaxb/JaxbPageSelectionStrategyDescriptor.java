/*
 * Describes an available page selection strategy to the client: its display name, its complete
 * key, whether it is enabled, and the configuration properties it accepts.
 */
package com.k15t.scroll.confluence.web.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * POJO of a page selection strategy descriptor.
 */
public class JaxbPageSelectionStrategyDescriptor {
    @XmlElement
    public String name;
    @XmlElement
    public String completeKey;
    /**
     * A primitive field, so it defaults to false when not set.
     */
    @XmlElement
    public boolean enabled;
    @XmlElement
    public List<JaxbConfigurationProperty> properties;

    /**
     * No arg for JAXB
     */
    public JaxbPageSelectionStrategyDescriptor() {
    }

    /**
     * Stores the property list by reference, with no copy and no null check.
     */
    public JaxbPageSelectionStrategyDescriptor(String name, String completeKey, boolean enabled, List<JaxbConfigurationProperty> properties) {
        this.name = name;
        this.completeKey = completeKey;
        this.enabled = enabled;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "JaxbPageSelectionStrategyDescriptor [name=" + name + ", completeKey=" + completeKey + ", enabled="
                + enabled + ", properties=" + properties + "]";
    }
}
