/*
 * Renders an element's start and end through one template and passes renderStart so the template
 * can tell the two calls apart. Both calls copy the context's default renderer parameters and add
 * the element and its CSS classes; only the start call adds id and class attribute helpers.
 * Subclasses add entries in prepareStart and prepareEnd. These run after the standard entries are
 * set and before rendering, so they can also overwrite them.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class DefaultTextRenderer extends AbstractTextRenderer {

  private TemplateRenderer templateRenderer;
  private String scrollTemplateId;
  private String templateLocation;

  public DefaultTextRenderer(String scrollTemplateId, String templateLocation, TemplateRenderer templateRenderer) {
    this.scrollTemplateId = scrollTemplateId;
    this.templateLocation = templateLocation;
    this.templateRenderer = templateRenderer;
  }


  @Override
  protected void writeStart(Element element, Writer writer, TextExportContext context) throws IOException {
    Map<String, Object> params = new HashMap<String, Object>();
    // Defaults are copied first, so the entries put below replace any defaults with the same keys.
    params.putAll(context.getDefaultVelocityContextForRenderer());
    params.put("renderStart", true);
    params.put("element", element);
    // Helpers print as attribute text through toString, or as nothing, so a template can output
    // them unconditionally.
    params.put("idAttribute", new ElementIdAttributeHelper(element));

    String classes = getCssClasses(element);
    params.put("cssClasses", classes);
    params.put("classAttribute", new ClassAttributeHelper(classes));

    this.prepareStart(params, element, context);
    templateRenderer.render(scrollTemplateId, templateLocation, params, writer);
  }


  protected void prepareStart(Map<String, Object> params, Element element, TextExportContext context) {
    // Nothing by default.
  }


  @Override
  protected void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.putAll(context.getDefaultVelocityContextForRenderer());
    params.put("renderStart", false);
    params.put("element", element);
    // The end call gets only the plain class string, not the attribute helpers.
    params.put("cssClasses", getCssClasses(element));

    this.prepareEnd(params, element, context);
    templateRenderer.render(scrollTemplateId, templateLocation, params, writer);
  }


  protected void prepareEnd(Map<String, Object> params, Element element, TextExportContext context) {
    // Nothing by default.
  }


  public static class ElementIdAttributeHelper {

    private final Element element;

    public ElementIdAttributeHelper(Element element) {
      this.element = element;
    }

    @Override
    public String toString() {
      // Prints id="..." only when the element's unique identifier is not blank.
      if (StringUtils.isNotBlank(element.getUniqueIdentifier())) {
        return "id=\"" + element.getUniqueIdentifier() + "\"";
      } else {
        return "";
      }
    }
  }

  /**
   * Mutable: with appends to the same instance and returns it, so calls accumulate. Example: "a"
   * with "b" prints class="a b". Starting from "", with "b" gives " b", which is not blank and
   * prints class=" b".
   */
  public static class ClassAttributeHelper {

    private String classes;

    public ClassAttributeHelper(String classes) {
      this.classes = classes;
    }

    public ClassAttributeHelper with(@Nullable String additionalClass) {
      if (additionalClass != null) {
        classes = classes + " " + additionalClass;
      }
      return this;
    }

    @Override
    public String toString() {
      if (StringUtils.isNotBlank(classes)) {
        return "class=\"" + classes + "\"";
      } else {
        return "";
      }
    }
  }

}
