package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.ExportContext;
import com.k15t.scroll.core.model.divisions.Page;

/**
 * Holds all necessary information for a replacement execution.
 */
public interface ReplacementContext {

    /**
     * @return the current page.
     */
    public Page getPage();

    /**
     * @return the current export context.
     */
    public ExportContext getExportContext();

    /**
     * Provides the processing context for the current replacement run.
     */
    ScrollProcessingContext getScrollProcessingContext();

}
