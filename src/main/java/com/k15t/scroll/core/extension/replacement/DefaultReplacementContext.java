/*
 * Bundles the export context, page and processing context given to the constructor and returns
 * each unchanged through the ReplacementContext getters, so a replacement reaches all three
 * through one object.
 */
package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.ExportContext;
import com.k15t.scroll.core.model.divisions.Page;

public class DefaultReplacementContext implements ReplacementContext {

    /**
     * These fields are package-private and not final, so classes in this package can read or
     * reassign them directly.
     */
    Page page;

    ExportContext exportContext;

    ScrollProcessingContext scrollProcessingContext;

    public DefaultReplacementContext(ExportContext exportContext, Page page, ScrollProcessingContext scrollProcessingContext) {
        this.exportContext = exportContext;
        this.page = page;
        this.scrollProcessingContext = scrollProcessingContext;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public ExportContext getExportContext() {
        return exportContext;
    }

    @Override
    public ScrollProcessingContext getScrollProcessingContext() {
        return scrollProcessingContext;
    }

}
