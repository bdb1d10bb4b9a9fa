/*
 * Subclasses the text template module descriptor in this plugin's package and adds no behaviour;
 * both the module factory and the template factory go unchanged to the parent constructor.
 */
package com.k15t.scroll.pdf.services.plugins.modules;

import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.text.services.domain.TextTemplateFactory;

public class TextTemplateModuleDescriptor extends com.k15t.scroll.text.services.template.impl.TextTemplateModuleDescriptor {

    public TextTemplateModuleDescriptor(ModuleFactory moduleFactory, TextTemplateFactory templateFactory) {
        super(moduleFactory, templateFactory);
    }

}
