/*
 * Holds page builder switches as eight nullable Booleans. null means "not set" and is kept
 * distinct from false. There is no validation, so any mix of values, nulls included, is accepted.
 */
package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB Wrapper for page builder settings.
 */
@XmlRootElement(name = "JaxbPageBuilder")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageBuilder {

    /**
     * The Boolean wrapper allows three states: true, false and null. The explicit null is the same
     * as the field default.
     */
    @XmlElement
    public Boolean processTocMacros = null;

    @XmlElement
    public Boolean processChildrenMacros = null;

    @XmlElement
    public Boolean enableHeadingPromotion = null;

    @XmlElement
    public Boolean processSectionColumnMacroAsTable = null;

    @XmlElement
    public Boolean replaceThumbnailsWithFullSize = null;

    @XmlElement
    public Boolean convertImageGalleries = null;

    @XmlElement
    public Boolean usePageLabelsAsIndexTerms = null;

    @XmlElement
    public Boolean processNumberedHeadingsMacros = null;

    /**
     * JAXB NoArg
     */
    public JaxbPageBuilder() {
    }

    /**
     * Arguments are positional, in field order. Swapping two of them compiles fine but silently
     * moves settings to the wrong switch. null arguments are stored as null.
     */
    public JaxbPageBuilder(Boolean processTocMacros, Boolean processChildrenMacros, Boolean enableHeadingPromotion, Boolean processSectionColumnMacroAsTable, Boolean replaceThumbnailsWithFullSize, Boolean convertImageGalleries, Boolean usePageLabelsAsIndexTerms, Boolean processNumberedHeadingsMacros) {
        this.processTocMacros = processTocMacros;
        this.processChildrenMacros = processChildrenMacros;
        this.enableHeadingPromotion = enableHeadingPromotion;
        this.processSectionColumnMacroAsTable = processSectionColumnMacroAsTable;
        this.replaceThumbnailsWithFullSize = replaceThumbnailsWithFullSize;
        this.convertImageGalleries = convertImageGalleries;
        this.usePageLabelsAsIndexTerms = usePageLabelsAsIndexTerms;
        this.processNumberedHeadingsMacros = processNumberedHeadingsMacros;
    }

    @Override
    public String toString() {
        // Lists all eight switches in field order. Unset ones print as "null".
        return "JaxbPageBuilder [processTocMacros=" + processTocMacros + ", processChildrenMacros="
                + processChildrenMacros + ", enableHeadingPromotion=" + enableHeadingPromotion
                + ", processSectionColumnMacroAsTable=" + processSectionColumnMacroAsTable
                + ", replaceThumbnailsWithFullSize=" + replaceThumbnailsWithFullSize + ", convertImageGalleries="
                + convertImageGalleries + ", usePageLabelsAsIndexTerms=" + usePageLabelsAsIndexTerms
                + ", processNumberedHeadingsMacros=" + processNumberedHeadingsMacros + "]";
    }
}
