/*
 * Declares the text-template lookups layered on the general template manager: resolving one
 * template by id, building a fallback template for an exporter key, and saving a template in a
 * space.
 */
package com.k15t.scroll.text.services.template;

import com.atlassian.confluence.spaces.Space;
import com.k15t.scroll.confluence.services.template.TemplateManager;
import com.k15t.scroll.text.model.template.StorableTextTemplate;
import com.k15t.scroll.text.model.template.TextTemplate;

public interface TextTemplateManager extends TemplateManager {

    public TextTemplate getTemplate(String id);

    public TextTemplate getFallbackTemplate(String exporterKey);

    StorableTextTemplate createOrUpdateTextTemplate(Space space, TextTemplate textTemplate);
}
