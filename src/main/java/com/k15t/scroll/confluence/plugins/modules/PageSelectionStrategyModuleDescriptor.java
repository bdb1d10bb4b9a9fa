/*
 * Descriptor for page selection strategy modules. It adds an optional i18nKey attribute on top of
 * the weight, property and config template parsing, and logs each module it initialises.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageSelectionStrategyModuleDescriptor extends WeightedBaseModuleDescriptor<PageSelectionStrategy> {

    private static final Logger logger = LoggerFactory.getLogger(PageSelectionStrategyModuleDescriptor.class);
    private String i18nKey;

    public PageSelectionStrategyModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        // Base parsing runs first, so a bad weight aborts init before i18nKey is read.
        super.init(plugin, element);
        // Null when the attribute is absent; no check is made.
        i18nKey = element.attributeValue("i18nKey");

        if (logger.isInfoEnabled()) {
            logger.info("Initialized PageSelectionStrategy module '" + this.getCompleteKey() + "'.");
        }
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
