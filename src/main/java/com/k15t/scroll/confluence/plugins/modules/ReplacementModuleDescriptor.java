/*
 * Descriptor for replacement modules that requires a placeholderKey attribute on top of the base
 * property and config template parsing; replacement modules carry no weight.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.core.extension.replacement.Replacement;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplacementModuleDescriptor extends BaseModuleDescriptor<Replacement> {

    private static final Logger logger = LoggerFactory.getLogger(ReplacementModuleDescriptor.class);

    private String placeholder = null;

    public ReplacementModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        placeholder = element.attributeValue("placeholderKey");

        // A missing, empty or whitespace-only placeholderKey throws PluginParseException, so init
        // fails for that module.
        if (StringUtils.isBlank(placeholder)) {
            throw new PluginParseException("No placeholderKey attribute found.");
        }

        if (logger.isInfoEnabled()) {
            logger.info("Initialized Replacement module '" + this.getCompleteKey() + "'.");
        }
    }

    public String getPlaceholderKey() {
        // The stored value is returned untrimmed, exactly as written in the attribute.
        return placeholder;
    }
}
