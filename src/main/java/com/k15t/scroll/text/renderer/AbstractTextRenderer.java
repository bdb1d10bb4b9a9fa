/*
 * Base for text renderers. start and end delegate to writeStart and writeEnd and wrap any
 * IOException in a RuntimeException, so callers handle no checked exception. Subclasses supply
 * only the two write methods, and getCssClasses gives them the element's class string.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public abstract class AbstractTextRenderer implements TextRenderer {

  @Override
  public void start(Element element, Writer writer, TextExportContext context) {
    try {
      writeStart(element, writer, context);

    } catch (IOException e) {
      throw new RuntimeException("Error writing to output stream", e);
    }
  }


  protected abstract void writeStart(Element element, Writer writer, TextExportContext context) throws IOException;


  @Override
  public void end(Element element, Writer writer, TextExportContext context) {
    try {
      writeEnd(element, writer, context);

    } catch (IOException e) {
      throw new RuntimeException("Error writing to output stream", e);
    }
  }


  protected abstract void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException;


  /**
   * Joins the values of the element's HTML class annotations with single spaces. Trim removes the
   * trailing space, and no annotations gives an empty string.
   */
  protected String getCssClasses(Element element) {
    StringBuilder sb = new StringBuilder();
    List<HTMLClassAttribute> cssClasses = element.getAnnotations(HTMLClassAttribute.class);
    for (HTMLClassAttribute cssClass : cssClasses) {
      sb.append(cssClass.getClassValue());
      sb.append(" ");
    }

    return sb.toString().trim();
  }
}
