package com.k15t.scroll.confluence.services.template;

public enum TemplateType {

    /**
     * Templates from the plugin that are usually read-only.
     */
    PluginModuleTemplate,

    /**
     * Templates that are stored in the database and can be edited.
     */
    CustomizableTemplate;

}
