/*
 * Descriptor for post processor modules: it does the weighted base parsing, reads an optional
 * i18nKey attribute and logs one info line for each module it initialises.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.core.extension.postprocessor.PostProcessor;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostprocessorModuleDescriptor extends WeightedBaseModuleDescriptor<PostProcessor> {

	private static final Logger logger = LoggerFactory.getLogger(PostprocessorModuleDescriptor.class);

	private String i18nKey;

	public PostprocessorModuleDescriptor(ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	@Override
	public void init(Plugin plugin, Element element) throws PluginParseException {
		super.init(plugin, element);
		// Left null when the element has no i18nKey attribute.
		i18nKey = element.attributeValue("i18nKey");

		// The check avoids building the log string when info logging is off.
		if (logger.isInfoEnabled()) {
			logger.info("Initialized Postprocessor module '" + this.getCompleteKey() + "'.");
		}
	}

	public String getI18nKey() {
		return i18nKey;
	}
}
