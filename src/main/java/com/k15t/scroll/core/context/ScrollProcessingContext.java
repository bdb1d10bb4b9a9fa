/*
 * Read-only access to shared processing state: builder configuration, page selection strategy,
 * current source, source tree and string-keyed source map.
 */
package com.k15t.scroll.core.context;

import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import java.util.Map;

public interface ScrollProcessingContext {

  BuilderConfig getBuilderConfig();

  PageSelectionStrategy getPageSelectionStrategy();

  Source getCurrentSource();

  Source getSourceTree();

  Map<String, Source> getSourceMap();

}
