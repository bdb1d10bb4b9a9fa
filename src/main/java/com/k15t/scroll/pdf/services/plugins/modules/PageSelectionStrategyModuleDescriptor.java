/*
 * Subclasses the shared page selection strategy module descriptor in this plugin's package and
 * passes the module factory straight to the parent.
 */
package com.k15t.scroll.pdf.services.plugins.modules;

import com.atlassian.plugin.module.ModuleFactory;

public class PageSelectionStrategyModuleDescriptor extends com.k15t.scroll.confluence.plugins.modules.PageSelectionStrategyModuleDescriptor {

    public PageSelectionStrategyModuleDescriptor(ModuleFactory modulefactory) {
        super(modulefactory);
    }

}
