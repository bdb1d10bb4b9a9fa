package com.k15t.scroll.confluence.web.jaxb;

import com.k15t.scroll.confluence.io.ResourceLoadingConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB for resource loading configuration.
 */
@XmlRootElement(name = "ResourceLoadingConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbResourceLoadingConfig {

    /**
     * The XML root is named ResourceLoadingConfig rather than after this class.
     */
    @XmlElement
    public ResourceLoadingConfig.Type type;
    @XmlElement
    public String configuredUrl;

    /**
     * For JAXB Binding
     */
    public JaxbResourceLoadingConfig() {
    }

    /**
     * Copies the given resource loading config into the JAXB object.
     *
     * @param config the resource loading to copy.
     */
    public JaxbResourceLoadingConfig(ResourceLoadingConfig config) {
        // config must be non-null. Both fields are copied as they are, nulls included.
        this.type = config.getType();
        this.configuredUrl = config.getConfiguredUrl();
    }

    /**
     * Gets the bean out of this JAXB object.
     *
     * @return ResourceLoadingConfig containing the type and configured URL.
     */
    public ResourceLoadingConfig toResourceLoadingConfig() {
        // Returns a new object on each call, built from whatever type and URL this object
        // currently holds.
        return new ResourceLoadingConfig(type, configuredUrl);
    }
}
