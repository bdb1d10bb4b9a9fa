package com.k15t.scroll.confluence.services.template;

import com.k15t.scroll.core.extension.template.Template;

import java.util.List;

public interface TemplateManager {

    /**
     * List all templates from plugins and from global / space configuration.
     */
    public List<TemplateDescriptor> getTemplates(String currentPluginKey, String spaceKey);

    public Template getTemplate(String templateId);

    public Template getFallbackTemplate(String exporterKey);

    /**
     * Deletes templates from plugins and from global / space configuration.
     */
    public void deleteTemplate(String templateId) throws IllegalArgumentException;

}
