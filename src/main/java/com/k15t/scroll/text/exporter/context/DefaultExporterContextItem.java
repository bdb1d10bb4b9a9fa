/*
 * Exposes a TextExportContext as an ExporterContextItem by passing the current page, source tree,
 * section level, link naming strategy and export mode straight through to it. The export event
 * handler map is the one exception, since only AbstractTextExporter-based contexts provide it.
 */
package com.k15t.scroll.text.exporter.context;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.exporter.LinkNamingStrategy;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.text.exporter.AbstractTextExporter;
import com.k15t.scroll.text.exporter.ExportEventHandler;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.util.Map;

public class DefaultExporterContextItem implements ExporterContextItem {

    /**
     * Every getter reads from this context on each call, so the values shown are those of the
     * context at call time rather than a snapshot.
     */
    private final TextExportContext textExportContext;

    public DefaultExporterContextItem(TextExportContext textExportContext) {
        this.textExportContext = textExportContext;
    }

    @Override
    public Page getCurrentPage() {
        return textExportContext.getCurrentPage();
    }

    @Override
    public Source getSourceTree() {
        return textExportContext.getSourceTree();
    }

    @Override
    public int getCombinedSectionLevel() {
        return textExportContext.getCombinedSectionLevel();
    }

    @Override
    public LinkNamingStrategy getLinkNamingStrategy() {
        return textExportContext.getLinkNamingStrategy();
    }

    @Override
    public String getExportMode() {
        return textExportContext.getExportMode();
    }

    @Override
    public Map<String, ExportEventHandler> getExportEventHandlerMap() {
        // Only an AbstractTextExporter carries the handler map, so any other TextExportContext
        // implementation makes this call fail with UnsupportedOperationException instead of
        // returning an empty map.
        if (textExportContext instanceof AbstractTextExporter) {
            return ((AbstractTextExporter) textExportContext).getExportEventHandlerMap();
        } else {
            throw new UnsupportedOperationException("Provided context is not an AbstractTextExporter-based exporter.");
        }
    }
}
