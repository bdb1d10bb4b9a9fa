package com.k15t.scroll.text.web.rest.jaxb.template;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource by its class name (type) and location (path, attachment file name or URL). The field
 * names are part of the stored template XML, so they must not change.
 */
@XmlRootElement(name = "JaxbResource")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbResource {

    @XmlElement
    private String type;
    @XmlElement
    private String location;

    public JaxbResource() {
    }

    public JaxbResource(String type, String location) {
        this.type = type;
        this.location = location;
    }

    @Override
    public String toString() {
        return "JaxbResource{type='" + type + "', location='" + location + "'}";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
