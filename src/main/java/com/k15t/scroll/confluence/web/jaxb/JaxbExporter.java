/*
 * Names the exporter and template to use, together with free string properties. validate requires
 * an exporter id and only logs when no template is given.
 */
package com.k15t.scroll.confluence.web.jaxb;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.ValidationException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * JAXB Wrapper for an exporter configuration.
 */
@XmlRootElement(name = "JaxbExporter")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbExporter {

    @XmlElement
    public String exporterId;
    @XmlElement
    public String templateId;
    /**
     * Starts as an empty HashMap, so instances built with no arguments have a non-null map. The
     * three-argument constructor replaces it with the caller's map by reference, and that map may
     * be null.
     */
    @XmlElement
    public Map<String, String> properties = new HashMap<>();

    /**
     * No-Arg for JAXB.
     */
    public JaxbExporter() {
    }

    public JaxbExporter(String exporterId, String templateId, Map<String, String> properties) {
        this.exporterId = exporterId;
        this.templateId = templateId;
        this.properties = properties;
    }

    /**
     * Validates the JAXB object.
     *
     * @throws javax.xml.bind.ValidationException if the exporter id is blank
     */
    public void validate() throws ValidationException {
        // A blank exporterId (null, empty or whitespace) throws. The template check is reached
        // only when the id is valid.
        if (StringUtils.isBlank(this.exporterId)) {
            throw new ValidationException("exporterId is empty or null.");

        } else if (StringUtils.isBlank(templateId)) {
            // A blank template ID does not fail validation. The exporter's default template is
            // used instead, and that is only logged at info level.
            LoggerFactory.getLogger(getClass()).info("Template ID is not set. Will use exporter default template.");
        }
    }

    @Override
    public String toString() {
        return "JaxbExporter [exporterId=" + exporterId + ", templateId=" + templateId + ", properties=" + properties
                + "]";
    }
}
