/*
 * Identifies a page selection strategy by its complete key and carries free string properties for
 * it. validate requires only a non-blank key.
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

/**
 * JAXB Wrapper for a page selection strategy.
 */
@XmlRootElement(name = "JaxbPageSelectionStrategy")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageSelectionStrategy {

    @XmlElement
    public String completeKey;
    /**
     * Starts as an empty HashMap. The two-argument constructor replaces it with the caller's map
     * by reference, and that map may be null.
     */
    @XmlElement
    public Map<String, String> properties = new HashMap<>();

    /**
     * No Arg for JAXB
     */
    public JaxbPageSelectionStrategy() {
    }

    public JaxbPageSelectionStrategy(String completeKey, Map<String, String> properties) {
        this.completeKey = completeKey;
        this.properties = properties;
    }

    /**
     * Validates the JAXB object.
     *
     * @throws javax.xml.bind.ValidationException if the complete key is blank
     */
    public void validate() throws ValidationException {
        // Throws for a null, empty or whitespace-only key. The properties are not checked.
        if (StringUtils.isBlank(this.completeKey)) {
            throw new ValidationException("Complete Key is empty or null.");
        }
    }

    @Override
    public String toString() {
        return "JaxbPostProcessor [completeKey=" + completeKey + ", properties=" + properties + "]";
    }
}
