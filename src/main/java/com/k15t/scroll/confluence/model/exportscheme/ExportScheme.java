package com.k15t.scroll.confluence.model.exportscheme;

import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

/**
 * Domain form of an export scheme: which pages are exported (page selection strategy), how they are
 * built (page builder) and what they are exported to (exporter). It is built from and flattened back
 * into a JaxbExportScheme, which is the stored form; this class itself is never persisted.
 */
public class ExportScheme {

    private String id;
    private String name;
    private String description;
    private PageSelectionStrategy pageSelectionStrategy;
    private PageBuilder pageBuilder;
    private Exporter exporter;
    private boolean exportAdhocPublishedOnly;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PageSelectionStrategy getPageSelectionStrategy() {
        return pageSelectionStrategy;
    }

    public void setPageSelectionStrategy(PageSelectionStrategy pageSelectionStrategy) {
        this.pageSelectionStrategy = pageSelectionStrategy;
    }

    public PageBuilder getPageBuilder() {
        return pageBuilder;
    }

    public void setPageBuilder(PageBuilder pageBuilder) {
        this.pageBuilder = pageBuilder;
    }

    public Exporter getExporter() {
        return exporter;
    }

    public void setExporter(Exporter exporter) {
        this.exporter = exporter;
    }

    public boolean isExportAdhocPublishedOnly() {
        return exportAdhocPublishedOnly;
    }

    public void setExportAdhocPublishedOnly(boolean exportAdhocPublishedOnly) {
        this.exportAdhocPublishedOnly = exportAdhocPublishedOnly;
    }
}
