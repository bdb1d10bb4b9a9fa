/*
 * Holds the id, name and description that summarise an export scheme. It can be built from raw
 * values, from a model descriptor or from a full scheme. validate only checks the name.
 */
package com.k15t.scroll.confluence.web.jaxb;

import com.k15t.scroll.confluence.model.exportscheme.ExportSchemeDescriptor;

import javax.xml.bind.ValidationException;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

/**
 * POJO for Export Scheme Descriptors
 */
public class JaxbExportSchemeDescriptor {
    @XmlElement
    public String id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;

    /**
     * For JAXB
     */
    public JaxbExportSchemeDescriptor() {
    }

    public JaxbExportSchemeDescriptor(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * esd is dereferenced directly, so it must not be null.
     */
    public JaxbExportSchemeDescriptor(ExportSchemeDescriptor esd) {
        this.id = esd.getId();
        this.name = esd.getName();
        this.description = esd.getDescription();
    }

    /**
     * Copies only the three header fields. The strategy, builder and exporter are dropped.
     */
    public JaxbExportSchemeDescriptor(JaxbExportScheme exportScheme) {
        this.id = exportScheme.id;
        this.name = exportScheme.name;
        this.description = exportScheme.description;
    }

    /**
     * @throws javax.xml.bind.ValidationException if the name is blank
     */
    public void validate() throws ValidationException {

        // isBlank is true for null, for "" and for whitespace-only text such as "  ".
        if (StringUtils.isBlank(this.name)) {
            throw new ValidationException("name is invalid.");
        }
    }

    @Override
    public String toString() {
        return "JaxbExportSchemeDescriptor [id=" + id + ", name=" + name + ", description=" + description + "]";
    }
}
