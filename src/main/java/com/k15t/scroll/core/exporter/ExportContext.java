/*
 * Read-only export state: monitor, work directory, current page, element stack, source tree,
 * combined section level, link naming strategy and export mode.
 */
package com.k15t.scroll.core.exporter;

import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.divisions.Page;

import java.io.File;
import java.util.Stack;

public interface ExportContext {

  Monitor getMonitor();

  File getWorkDirectory();

  Page getCurrentPage();

  Stack<Element> getElementStack();

  Source getSourceTree();

  int getCombinedSectionLevel();

  LinkNamingStrategy getLinkNamingStrategy();

  String getExportMode();

}
