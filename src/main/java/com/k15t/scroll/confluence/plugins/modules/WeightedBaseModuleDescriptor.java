/*
 * Adds an integer weight, read from the module element's weight attribute, to the base descriptor
 * parsing and exposes it through WeightedDescriptor.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.descriptors.WeightedDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class WeightedBaseModuleDescriptor<T> extends BaseModuleDescriptor<T> implements WeightedDescriptor {

	public WeightedBaseModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    /**
     * Default used when the attribute is missing or blank.
     */
    private int weight = 500;

    @Override
    public void init(final Plugin plugin, final Element element) throws PluginParseException {
        super.init(plugin, element);

        try {
            if (StringUtils.isNotBlank(element.attributeValue("weight"))) {
                // Example: weight="100" gives 100, and weight="abc" throws NumberFormatException,
                // which is rethrown below as PluginParseException naming the module key; weight="
                // 100 " also fails, because the value is not trimmed.
                weight = Integer.parseInt(element.attributeValue("weight"));
            }
        } catch (NumberFormatException e) {
            throw new PluginParseException("Could not parse weight attribute of plugin module '" + getKey() + "'.", e);
        }
    }

    public int getWeight() {
        return weight;
    }
}
