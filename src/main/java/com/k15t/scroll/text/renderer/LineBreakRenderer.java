package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.IOException;
import java.io.Writer;

public class LineBreakRenderer extends AbstractTextRenderer {

  @Override
  protected void writeStart(Element element, Writer writer, TextExportContext context) throws IOException {
    // in a programlisting a line break should not be turned into an html <br> element
    writer.write(isInProgramlisting(context) ? "\n" : "<br/>");
  }


  /**
   * Searches the whole element stack, so a break nested at any depth inside a programlisting
   * counts.
   */
  private boolean isInProgramlisting(TextExportContext context) {
    for (Element element : context.getElementStack()) {
      if (element instanceof Programlisting) {
        return true;
      }
    }

    return false;
  }


  @Override
  protected void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException {
    // nothing to do
  }
}
