/*
 * Names the HTML data attributes and the type values used to mark up links in exported content.
 */
package com.k15t.scroll.core.model;

public interface LinkDataSet {

    /**
     * LINKS
     */
    public static final String TYPE_ATTR = "data-scroll-link-type";
    /**
     * Each attribute name starts with data-scroll-link-, the HTML custom data attribute form, so
     * these can sit on ordinary link markup.
     */
    public static final String ID_ATTR = "data-scroll-link-id";
    public static final String TARGET_ATTR = "data-scroll-link-target";
    public static final String TARGET_SOURCE_ID_ATTR = "data-scroll-link-target-source-id";
    public static final String LOCAL_ATTR = "data-scroll-link-local";

    public static final String LOCATION_ATTR = "data-scroll-link-location";

    // types
    public static final String DOCUMENT_TYPE = "document";
    public static final String DEFAULT_TYPE = "default";
    public static final String ATTACHMENT_TYPE = "attachment";

}
