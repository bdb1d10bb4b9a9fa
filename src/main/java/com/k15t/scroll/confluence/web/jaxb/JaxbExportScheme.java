/*
 * Describes one export scheme: an id, a name and a description, plus a page selection strategy,
 * page builder settings and an exporter configuration. validate checks the nested parts in a fixed
 * order and stops at the first failure.
 */
package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.ValidationException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB Wrapper for an export scheme.
 */
@XmlRootElement(name = "JaxbExportScheme")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbExportScheme {

    @XmlElement
    public String id;
    @XmlElement
    public String name;
    @XmlElement
    public String description;
    @XmlElement
    public JaxbPageSelectionStrategy pageSelectionStrategy;
    @XmlElement
    public JaxbPageBuilder pageBuilder;
    @XmlElement
    public JaxbExporter exporter;
    /**
     * Being a primitive, this defaults to false when the input omits it.
     */
    @XmlElement
    public boolean exportAdhocPublishedOnly = false;

    /**
     * No arg for JAXB
     */
    public JaxbExportScheme() {
    }

    /**
     * Stores the nested objects by reference. Nothing is checked until validate is called.
     */
    public JaxbExportScheme(String id, String name, String description, JaxbPageSelectionStrategy pageSelectionStrategy, JaxbPageBuilder pageBuilder, JaxbExporter exporter, boolean exportAdhocPublishedOnly) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.pageSelectionStrategy = pageSelectionStrategy;
        this.pageBuilder = pageBuilder;
        this.exporter = exporter;
        this.exportAdhocPublishedOnly = exportAdhocPublishedOnly;
    }

    /**
     * Validates the JAXB object.
     *
     * @throws javax.xml.bind.ValidationException if a part is missing or invalid
     */
    public void validate() throws ValidationException {
        // The checks run in this order: the strategy is non-null, the strategy's own validate
        // passes, the page builder is non-null, then the exporter is non-null and passes its own
        // validate. For example, a strategy with key "a" and a null builder throws "PageBuilder is
        // null." and never reaches the exporter. The builder's contents and the id, name and
        // description are not checked.
        if (pageSelectionStrategy != null) {
            pageSelectionStrategy.validate();

            if (pageBuilder == null) {
                throw new ValidationException("PageBuilder is null.");

            } else if (exporter != null) {
                exporter.validate();
            } else {
                throw new ValidationException("Exporter is null.");
            }
        } else {
            throw new ValidationException("PageSelectionStrategy is null.");
        }
    }
}
