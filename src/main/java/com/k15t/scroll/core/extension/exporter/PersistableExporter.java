/*
 * Holds a Template and a map of named replacement values, each set and read back.
 */
package com.k15t.scroll.core.extension.exporter;

import com.k15t.scroll.core.extension.template.Template;

import java.util.Map;

public interface PersistableExporter {

  void setTemplate(Template template);

  Template getTemplate();

  void setReplacements(Map<String, Object> replacements);

  Map<String, Object> getReplacements();

}
