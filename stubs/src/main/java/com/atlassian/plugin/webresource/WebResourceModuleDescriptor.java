// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.webresource.WebResourceModuleDescriptor.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

/** A {@code <web-resource>} module: only resources, no module object. */
public class WebResourceModuleDescriptor extends AbstractModuleDescriptor<Void> {

    public WebResourceModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public Void getModule() {
        return null;
    }
}
