/*
 * Builds a map of named objects for a persistable exporter from a source, the processing context
 * and a page builder.
 */
package com.k15t.scroll.core.exporter;

import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;

import java.util.Map;

public interface ExporterContextFactory {

  Map<String, Object> createContext(PersistableExporter exporter, Source source, ScrollProcessingContext context, PageBuilder pageBuilder);
}
