/*
 * Pairs a JaxbResource with a target location and a map of string parameters, bound through JAXB
 * on the three annotated fields. It is built with the three-argument constructor and can then be
 * changed through the setters.
 */
package com.k15t.scroll.text.web.rest.jaxb.template;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbStaticResource")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbStaticResource {

    @XmlElement
    private JaxbResource resource;
    @XmlElement
    private String targetLocation;
    /**
     * Has no default, so unlike the collections in the other template types it is null unless the
     * constructor or setParameters supplies a map, which is stored as given.
     */
    @XmlElement
    private Map<String, String> parameters;

    /**
     * No-argument constructor for JAXB unmarshalling; because it is private, other code must use
     * the three-argument constructor.
     */
    private JaxbStaticResource() {
    }

    public JaxbStaticResource(JaxbResource resource, String targetLocation, Map<String, String> parameters) {
        this.resource = resource;
        this.targetLocation = targetLocation;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "JaxbStaticResource{" +
                "parameters=" + parameters +
                ", resource=" + resource +
                ", targetLocation='" + targetLocation + '\'' +
                '}';
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public JaxbResource getResource() {
        return resource;
    }

    public void setResource(JaxbResource resource) {
        this.resource = resource;
    }

    public String getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(String targetLocation) {
        this.targetLocation = targetLocation;
    }
}
