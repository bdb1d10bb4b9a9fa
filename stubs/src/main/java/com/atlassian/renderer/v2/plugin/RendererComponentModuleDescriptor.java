// Stand-in for the host's (Confluence's) API: the descriptor of renderer-component modules.
package com.atlassian.renderer.v2.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.descriptors.WeightedDescriptor;
import com.atlassian.renderer.v2.components.RendererComponent;

import org.dom4j.Element;

/**
 * A renderer-component module: its class and its weight (attribute "weight", default 0).
 */
public class RendererComponentModuleDescriptor extends AbstractModuleDescriptor<RendererComponent>
    implements WeightedDescriptor {

    private int weight;

    public RendererComponentModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        weight = Integer.parseInt(element.attributeValue("weight", "0"));
    }

    @Override
    public RendererComponent getModule() {
        return moduleFactory.createModule(moduleClassName, this);
    }

    @Override
    public int getWeight() {
        return weight;
    }
}
