/*
 * Describes a text template plugin module. When the plugin system initializes the module, its
 * declared resources are sorted into template parts, renderers and static files. The settings
 * resource and the copyDefaultResources flag are read at the same time, and everything is kept in
 * unmodifiable collections. Each getModule call then passes these to the TextTemplateFactory to
 * build a new TextTemplate, so init has to run before getModule. The public constants are also
 * used by DefaultTextTemplateManager when it reads extension modules.
 */
package com.k15t.scroll.text.services.template.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.confluence.io.ConfluenceClassLoaderHelper;
import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.services.domain.TextTemplateFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextTemplateModuleDescriptor extends TemplateModuleDescriptor<TextTemplate> {

    private static final Logger logger = LoggerFactory.getLogger(TextTemplateModuleDescriptor.class);

    /**
     * This param and these resource type and name values are what a module declares in its plugin
     * XML to control the template.
     */
    public static final String COPY_DEFAULT_RESOURCES = "copyDefaultResources";
    public static final String TEXT_TEMPLATE_RESOURCES_TYPE = "text-template-resource";
    public static final String TEXT_TEMPLATE_SETTINGS_NAME = "settings";

    private final TextTemplateFactory textTemplateFactory;
    /**
     * These fields are filled by init and stay null until then.
     */
    private Map<String, ResourceDescriptor> parts;
    private Map<String, ResourceDescriptor> renderers;
    private List<ResourceDescriptor> staticFiles;
    private ResourceDescriptor templateSettings;
    private boolean copyDefaultResources;


    public TextTemplateModuleDescriptor(ModuleFactory moduleFactory, TextTemplateFactory textTemplateFactory) {
        super(moduleFactory);
        this.textTemplateFactory = textTemplateFactory;
    }


    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        // Must come first, because the loop below reads the resources that the superclass parses.
        super.init(plugin, element);

        Map<String, ResourceDescriptor> parts = new HashMap<>();
        Map<String, ResourceDescriptor> renderers = new HashMap<>();
        List<ResourceDescriptor> staticFiles = new ArrayList<>();

        // Parts and renderers need a non-blank name and location, and are keyed by lowercased
        // name, so of two names differing only in case the later one wins. Static resources are
        // kept in declaration order without checks, and other resource types are ignored.
        for (ResourceDescriptor resource : super.resources.getResourceDescriptors()) {
            String name = resource.getName();
            String location = resource.getLocation();
            if (StringUtils.equalsIgnoreCase("template-part", resource.getType())) {
                if (!StringUtils.isBlank(name) && !StringUtils.isBlank(location)) {
                    parts.put(name.toLowerCase(), resource);
                }
            } else if (StringUtils.equalsIgnoreCase("renderer", resource.getType())) {
                if (!StringUtils.isBlank(name) && !StringUtils.isBlank(location)) {
                    renderers.put(name.toLowerCase(), resource);
                }
            } else if (StringUtils.equalsIgnoreCase("static-resource", resource.getType())) {
                staticFiles.add(resource);
            }
        }

        // The wrappers are unmodifiable, so nothing given these collections through getModule can
        // change the descriptor's state.
        this.parts = Collections.unmodifiableMap(parts);
        this.renderers = Collections.unmodifiableMap(renderers);
        this.staticFiles = Collections.unmodifiableList(staticFiles);
        this.templateSettings = super.getResourceDescriptor(TEXT_TEMPLATE_RESOURCES_TYPE, TEXT_TEMPLATE_SETTINGS_NAME);

        String copyDefaultResourcesAsString = getParams().get(COPY_DEFAULT_RESOURCES);
        // A missing or blank param means true, as in DefaultTextTemplateManager. Otherwise
        // BooleanUtils.toBoolean accepts "true", "yes" or "on".
        copyDefaultResources = StringUtils.isBlank(copyDefaultResourcesAsString) || BooleanUtils.toBoolean(copyDefaultResourcesAsString);

        if (logger.isInfoEnabled()) {
            logger.info("Initialized Template Module '" + getCompleteKey() + "'.");
        }
    }

    /**
     * Builds a new template on every call instead of caching one. Concurrent calls on the same
     * descriptor take turns on its monitor.
     */
    @Override
    public TextTemplate getModule() {
        synchronized (this) {
            return textTemplateFactory.createPluginModuleTextTemplate(
                getName(),
                getCompleteKey(),
                parts,
                renderers,
                staticFiles,
                templateSettings,
                new ConfluenceClassLoaderHelper(this),
                copyDefaultResources
            );
        }
    }
}
