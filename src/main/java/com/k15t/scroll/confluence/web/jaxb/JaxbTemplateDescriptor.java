/*
 * Reduces a TemplateDescriptor to the id, name, location and type needed in a response.
 */
package com.k15t.scroll.confluence.web.jaxb;

import com.k15t.scroll.confluence.services.template.TemplateDescriptor;
import com.k15t.scroll.confluence.services.template.TemplateType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO which contains all information required to render a template in the response.
 */
@XmlRootElement(name = "JaxbTemplateDescriptor")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbTemplateDescriptor {

    @XmlElement
    public String id;
    @XmlElement
    public String name;
    @XmlElement
    public String location;
    @XmlElement
    public TemplateType type;

    /**
     * For binding.
     */
    public JaxbTemplateDescriptor() {
    }

    /**
     * @param desc the descriptor to strip.
     */
    public JaxbTemplateDescriptor(TemplateDescriptor desc) {
        // desc is dereferenced directly, so it must not be null.
        this.id = desc.getId();
        this.name = desc.getName();
        // A descriptor with no space becomes "global", and any space becomes "space". The space
        // object itself is not kept.
        this.location = desc.getSpace() == null ? "global" : "space";
        this.type = desc.getType();
    }

    @Override
    public String toString() {
        return "JaxbTemplateDescriptor [id=" + id + ", name=" + name + ", location=" + location + ", type=" + type
                + "]";
    }
}
