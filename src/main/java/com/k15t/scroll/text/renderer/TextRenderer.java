/*
 * Renderer contract for text export: start writes an element's opening output and end its closing
 * output to the given writer.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.renderer.Renderer;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.Writer;

public interface TextRenderer extends Renderer {

    void start(Element element, Writer writer, TextExportContext context);

    void end(Element element, Writer writer, TextExportContext context);

}
