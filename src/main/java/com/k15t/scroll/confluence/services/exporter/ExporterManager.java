package com.k15t.scroll.confluence.services.exporter;

import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;

/**
 * Manager to fetch specific {@link Exporter}s for their required functionality. This manager handles all access to
 * the suppliers of the different Exporters and does not contain any Exporter-specific functionality.
 */
public interface ExporterManager {

    /**
     * @param exporterKey {@link String} the key of the required exporter
     * @return the requested instance of {@link Exporter}
     * @throws ExporterException
     */
    Exporter getExporter(String exporterKey, PageBuilder pageBuilder) throws ExporterException;
}
