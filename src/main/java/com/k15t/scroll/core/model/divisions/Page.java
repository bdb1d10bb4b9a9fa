package com.k15t.scroll.core.model.divisions;

import java.util.HashMap;
import java.util.Map;

/**
 * Root of a model tree, built from one source. It keeps the source id, the source properties and
 * the titles of all divisions added below it, keyed by anchor id, so anchor ids can be made unique
 * per page.
 */
public class Page extends DivisionElement {

    /**
     * The raw id of the source, not the scoped unique identifier.
     */
    private String pageId;

    private Map<String, String> properties;

    private Map<String, String> anchorIdTitles = new HashMap<String, String>();


    public Page(String uniqueIdentifier, String title, String pageId) {
        super(uniqueIdentifier, title);
        this.pageId = pageId;
    }


    public String getPageId() {
        return pageId;
    }


    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }


    /**
     * Divisions without an anchor id (e.g. placeholder sections) are not registered.
     */
    public void addAnchorIdTitle(String anchorId, String title) {
        if (anchorId != null) {
            anchorIdTitles.put(anchorId, title);
        }
    }


    /**
     * Returns null for an unknown or null anchor id.
     */
    public String getAnchorIdTitle(String anchorId) {
        return anchorId != null ? anchorIdTitles.get(anchorId) : null;
    }

}
