/*
 * Extension that decides which sources are selected and derives a page tree from a given source.
 */
package com.k15t.scroll.core.extension.pageselection;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.Extension;

public interface PageSelectionStrategy extends Extension {

  boolean isEnabledForExportContext(Source root);

  Source getPageTree(Source currentPage);

  boolean isSelected(Source source);

}
