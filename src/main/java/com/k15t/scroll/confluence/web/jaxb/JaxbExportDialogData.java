/*
 * Bundles what the export dialog shows: the templates, the page selection strategies, admin flags,
 * a license message and a compatibility flag. With no constructor, unset lists and strings stay
 * null and unset booleans stay false.
 */
package com.k15t.scroll.confluence.web.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * POJO for the dialog data to show.
 */
@XmlRootElement(name = "JaxbExportDialogData")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbExportDialogData {

    @XmlElement
    public List<JaxbTemplateDescriptor> templates;
    @XmlElement
    public List<JaxbPageSelectionStrategyDescriptor> pageSelectionStrategies;
    /**
     * The primitive booleans default to false, so a missing flag reads as false.
     */
    @XmlElement
    public boolean isSpaceAdministrator;
    @XmlElement
    public boolean isGlobalAdministrator;
    @XmlElement
    public boolean showAdhocWorkflowsCheckBox;
    @XmlElement
    public String licenseMessage;
    @XmlElement
    public boolean compatibleScrollVersionsAvailable;
}
