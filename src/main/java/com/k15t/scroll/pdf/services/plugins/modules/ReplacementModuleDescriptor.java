/*
 * Subclasses the shared replacement module descriptor in this plugin's package, and construction
 * is left entirely to its parent.
 */
package com.k15t.scroll.pdf.services.plugins.modules;

import com.atlassian.plugin.module.ModuleFactory;

public class ReplacementModuleDescriptor extends com.k15t.scroll.confluence.plugins.modules.ReplacementModuleDescriptor {

    public ReplacementModuleDescriptor(ModuleFactory modulefactory) {
        super(modulefactory);
    }

}
