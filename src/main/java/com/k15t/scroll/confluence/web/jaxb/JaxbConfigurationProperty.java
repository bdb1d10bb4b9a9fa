/*
 * Carries one configuration property's name and description for binding. With access type NONE,
 * only the two @XmlElement fields are bound.
 */
package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB POJO of a configuration property.
 */
@XmlRootElement(name = "JaxbConfigurationProperty")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbConfigurationProperty {

    /**
     * The fields are public and are read and written directly, with no accessors.
     */
    @XmlElement
    public String name;
    @XmlElement
    public String description;

    /**
     * No arg for JAXB
     */
    public JaxbConfigurationProperty() {
    }

    /**
     * Stores both values as given, with no null or blank checks.
     */
    public JaxbConfigurationProperty(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        return "JaxbConfigurationProperty [name=" + name + ", description=" + description + "]";
    }
}
