/*
 * Immutable holder for one performExport call: the root page id, space key, Scroll Versions
 * coordinates and export scheme.
 */
package com.k15t.scroll.confluence.model.export;

import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;

public class ExportLogicInput {

    /**
     * Boxed, but performExport passes it to setupSourceTree's long parameter, so a null id fails
     * unboxing with a NullPointerException.
     */
    private final Long pageId;
    private final String spaceKey;
    /**
     * Must not be null: performExport calls hasValidCoordinates on it before any other check.
     */
    private final ScrollVersionsCoordinates scrollVersionsCoordinates;
    private final ExportScheme exportScheme;

    public ExportLogicInput(Long pageId, String spaceKey, ScrollVersionsCoordinates scrollVersionsCoordinates,
                            ExportScheme exportScheme) {
        this.pageId = pageId;
        this.spaceKey = spaceKey;
        this.scrollVersionsCoordinates = scrollVersionsCoordinates;
        this.exportScheme = exportScheme;
    }

    public Long getPageId() {
        return pageId;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public ScrollVersionsCoordinates getScrollVersionsCoordinates() {
        return scrollVersionsCoordinates;
    }

    public ExportScheme getExportScheme() {
        return exportScheme;
    }
}
