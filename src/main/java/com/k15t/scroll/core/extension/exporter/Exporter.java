/*
 * Extension that produces output from pages. init receives the source tree, monitor and work
 * directory, export handles one page with a work-step number, and save writes the result to a
 * stream; cleanUp takes no arguments. Each of these may throw ExporterException.
 */
package com.k15t.scroll.core.extension.exporter;

import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.MimeType;
import com.k15t.scroll.core.extension.Extension;
import com.k15t.scroll.core.model.divisions.Page;

import java.io.File;
import java.io.OutputStream;

public interface Exporter extends Extension {

  void init(Source sourceTree, Monitor monitor, File workDirectory) throws ExporterException;

  void export(ScrollProcessingContext context, Page page, int workStep) throws ExporterException;

  void save(OutputStream outputStream) throws ExporterException;

  void cleanUp() throws ExporterException;

  MimeType getSaveContentType();

  String createFileName();

  File getWorkDirectory();

  int getAdditionalWorkSteps(ScrollProcessingContext context);

}
