// Stand-in for the host (Confluence) that loads the plug-in: the descriptor of the module types the host knows itself.
package host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.descriptors.WeightedDescriptor;

import org.dom4j.Element;

/**
 * A module of a type the host knows itself (component, macro, transformer, servlet, web-item, ...): its class, where
 * it has one, is created anew by the module factory on each call; its weight attribute defaults to 0.
 */
public class HostModuleDescriptor extends AbstractModuleDescriptor<Object> implements WeightedDescriptor {

    private int weight;

    public HostModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        weight = Integer.parseInt(element.attributeValue("weight", "0"));
    }

    @Override
    public Object getModule() {
        return moduleClassName != null ? moduleFactory.createModule(moduleClassName, this) : null;
    }

    @Override
    public int getWeight() {
        return weight;
    }
}
