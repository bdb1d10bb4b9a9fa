/*
 * Renders a page element through its template using only DefaultTextRenderer's standard
 * parameters. prepareStart adds nothing, and readResolve keeps the read instance itself on
 * deserialization.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.util.Map;

public class PageTextRenderer extends DefaultTextRenderer {

  public PageTextRenderer(String scrollTemplateId, String templateLocation, TemplateRenderer templateRenderer) {
    super(scrollTemplateId, templateLocation, templateRenderer);
  }


  @Override
  protected void prepareStart(Map<String, Object> params, Element element, TextExportContext context) {
    // Nothing to prepare.
  }

  private Object readResolve() {
    return this;
  }

}
