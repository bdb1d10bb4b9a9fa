/*
 * Read-only view of the export state that is offered as a context item: current page, source tree,
 * combined section level, link naming strategy, export mode and export event handlers.
 */
package com.k15t.scroll.text.exporter.context;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.exporter.LinkNamingStrategy;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.text.exporter.ExportEventHandler;

import java.util.Map;

public interface ExporterContextItem {
    Page getCurrentPage();

    Source getSourceTree();

    int getCombinedSectionLevel();

    LinkNamingStrategy getLinkNamingStrategy();

    String getExportMode();

    Map<String, ExportEventHandler> getExportEventHandlerMap();
}
