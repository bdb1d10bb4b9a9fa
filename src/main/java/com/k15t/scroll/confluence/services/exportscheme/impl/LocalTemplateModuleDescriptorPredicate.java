/*
 * Module descriptor predicate that accepts only template module descriptors belonging to the
 * plugin whose key ScrollProductInfoProvider reports, used to find this plugin's bundled
 * templates.
 */
package com.k15t.scroll.confluence.services.exportscheme.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;
import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import org.apache.commons.lang3.StringUtils;

public class LocalTemplateModuleDescriptorPredicate implements ModuleDescriptorPredicate<Object> {

    private final ScrollProductInfoProvider scrollProductInfoProvider;

    public LocalTemplateModuleDescriptorPredicate(ScrollProductInfoProvider scrollProductInfoProvider) {
        this.scrollProductInfoProvider = scrollProductInfoProvider;
    }

    @Override
    public boolean matches(ModuleDescriptor<? extends Object> moduleDescriptor) {
        // The plugin key comparison is StringUtils.equals, so two null keys count as equal; the
        // instanceof check then limits matches to template descriptors.
        return isLocalModule(moduleDescriptor) && isTemplateModule(moduleDescriptor);
    }

    private boolean isLocalModule(ModuleDescriptor<? extends Object> moduleDescriptor) {
        return StringUtils.equals(moduleDescriptor.getPluginKey(), scrollProductInfoProvider.getPluginKey());
    }

    private boolean isTemplateModule(ModuleDescriptor<? extends Object> moduleDescriptor) {
        return moduleDescriptor instanceof TemplateModuleDescriptor<?>;
    }
}
