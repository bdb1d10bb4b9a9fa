/*
 * Writes a SimpleText element as HTML-escaped text, wrapped in a span carrying its identifier when
 * one is set. All output happens in writeStart, so writeEnd writes nothing.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringEscapeUtils;

public class SimpleTextRenderer extends AbstractTextRenderer {

    @Override
    protected void writeStart(Element element, Writer writer, TextExportContext context) throws IOException {
        if (element instanceof SimpleText) {
            SimpleText text = (SimpleText) element;
            // Only null skips the span; an empty identifier still produces an id attribute.
            if (text.getUniqueIdentifier() != null) {
                writer.write("<span id=\"");
                writer.write(text.getUniqueIdentifier());
                writer.write("\">");
            }
            writer.write(StringEscapeUtils.escapeHtml4(text.getText()));
            if (text.getUniqueIdentifier() != null) {
                writer.write("</span>");
            }
        } else {
            // Any other element type is rejected instead of written.
            throw new IllegalStateException("Cannot process other elements than SimpleText.");
        }
    }

    @Override
    protected void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException {
    }

}
