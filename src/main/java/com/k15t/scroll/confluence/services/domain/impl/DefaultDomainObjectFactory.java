/*
 * Builds ExportScheme objects from JAXB transfer objects and turns them back into JAXB form. On
 * the way in, createExportScheme resolves each part by key: a page selection strategy and post
 * processors as plugin modules, a page builder from a config through BuilderManager, and an
 * exporter from ExporterManager. Their bean properties are filled from string maps, and each
 * lookup or reflection failure becomes a DomainObjectCreateException. On the way out,
 * configuration properties are read back into string maps and the three optional post processors
 * are turned back into flags, so a scheme can pass through both directions.
 */
package com.k15t.scroll.confluence.services.domain.impl;

import com.atlassian.plugin.PluginException;
import com.google.common.collect.Maps;
import com.k15t.scroll.confluence.core.builder.BuilderManager;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.services.domain.DomainObjectCreateException;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exporter.ExporterManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.template.TemplateManager;
import com.k15t.scroll.confluence.util.ModuleUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExporter;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageBuilder;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageSelectionStrategy;
import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.impl.DefaultBuilderConfig;
import com.k15t.scroll.core.extension.Extension;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;
import com.k15t.scroll.core.extension.postprocessor.PostProcessor;
import com.k15t.scroll.core.extension.template.Template;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDomainObjectFactory implements DomainObjectFactory {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BuilderManager builderManager;

    @Autowired
    private TemplateManager templateManager;

    @Autowired
    private ExporterManager exporterManager;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;


    @Override
    public ExportScheme createExportScheme(JaxbExportScheme template) throws DomainObjectCreateException {
        ExportScheme scheme = new ExportScheme();

        scheme.setId(template.id);
        scheme.setName(template.name);
        scheme.setDescription(template.description);
        scheme.setPageSelectionStrategy(createPageSelectionStrategy(template.pageSelectionStrategy));
        // The builder is created before the exporter because createExporter passes it to
        // ExporterManager; a failure in any step propagates, so no partly filled scheme is
        // returned.
        PageBuilder builder = createPageBuilder(template.pageBuilder);
        scheme.setPageBuilder(builder);
        scheme.setExporter(createExporter(template.exporter, builder));
        scheme.setExportAdhocPublishedOnly(template.exportAdhocPublishedOnly);

        return scheme;

    }


    private PageSelectionStrategy createPageSelectionStrategy(JaxbPageSelectionStrategy template) throws DomainObjectCreateException {
        try {
            // Replace the misspelled strategy key with the correct spelling
            String completeKey = StringUtils.replace(template.completeKey, "alldecendents", "alldescendants");
            // Example: a stored key "p:alldecendents" is looked up as "p:alldescendants", while
            // keys without that text pass unchanged.
            PageSelectionStrategy pageSelectionStrategy = this.getModuleForCompleteKey(PageSelectionStrategy.class, completeKey);
            // Sets each strategy property named in the map from its string value through the bean
            // setters; a setter that cannot be accessed or that throws surfaces as
            // IllegalAccessException or InvocationTargetException.
            BeanUtils.populate(pageSelectionStrategy, template.properties);
            return pageSelectionStrategy;
        } catch (ClassCastException e) {
            throw new DomainObjectCreateException(e);
        } catch (PluginException e) {
            throw new DomainObjectCreateException(e);
        } catch (IllegalAccessException e) {
            throw new DomainObjectCreateException(e);
        } catch (InvocationTargetException e) {
            throw new DomainObjectCreateException(e);
        }
    }


    private PageBuilder createPageBuilder(JaxbPageBuilder template) throws DomainObjectCreateException {
        // The builder is configured from the template's flags, except for plain HTML elements,
        // which follow the product's capability and ignore the template.
        DefaultBuilderConfig builderConfig = new DefaultBuilderConfig();
        builderConfig.setHeadingPromotionEnabled(template.enableHeadingPromotion);
        builderConfig.setProcessChildrenMacros(template.processChildrenMacros);
        builderConfig.setProcessTocMacros(template.processTocMacros);
        builderConfig.setEnablePlainHtmlElements(scrollProductInfoProvider.supportsPlainHtmlOutput());
        // BooleanUtils.toBoolean reads null as false, so a template that lacks one of these values
        // leaves the option off.
        builderConfig.setProcessSectionColumnMacroAsTable(BooleanUtils.toBoolean(template.processSectionColumnMacroAsTable));
        builderConfig.setProcessNumberedHeadingsMacros(BooleanUtils.toBoolean(template.processNumberedHeadingsMacros));

        // Records only keys from the default list, so a key repeated there is added once; for
        // example, defaults [a, b, a] yield processors a and b.
        Set<String> addedKeys = new HashSet<>();
        List<PostProcessor> postProcessors = new ArrayList<>();

        // Each optional processor is keyed by the product plugin key plus a fixed suffix;
        // createJaxbPageBuilder recognises them again by these suffixes, so the two must change
        // together.
        if (BooleanUtils.toBoolean(template.replaceThumbnailsWithFullSize)) {
            postProcessors.add(createPostProcessor(scrollProductInfoProvider.getPluginKey() + ":thumbnail"));
        }
        if (BooleanUtils.toBoolean(template.convertImageGalleries)) {
            postProcessors.add(createPostProcessor(scrollProductInfoProvider.getPluginKey() + ":macro-postprocessor-gallery"));
        }
        if (BooleanUtils.toBoolean(template.usePageLabelsAsIndexTerms)) {
            postProcessors.add(createPostProcessor(scrollProductInfoProvider.getPluginKey() + ":pagelabelindexterm"));
        }

        for (String key : scrollProductInfoProvider.getDefaultPostProcessorKeys()) {
            if (!addedKeys.contains(key)) {
                postProcessors.add(createPostProcessor(key));
                addedKeys.add(key);
            }
        }

        // Processors keep the order in which they were added: the optional ones first, then the
        // defaults.
        builderConfig.setEnabledPostprocessors(postProcessors);
        return builderManager.getBuilder(builderConfig);
    }


    private PostProcessor createPostProcessor(String completeKey) throws DomainObjectCreateException {
        try {
            return this.getModuleForCompleteKey(PostProcessor.class, completeKey);
        } catch (ClassCastException e) {
            throw new DomainObjectCreateException(e);
        } catch (PluginException e) {
            throw new DomainObjectCreateException(e);
        }
    }


    /**
     * A protected wrapper around the static lookup, so a subclass can override how modules are
     * resolved.
     */
    protected <T> T getModuleForCompleteKey(Class<T> moduleClass, String completeKey) {
        return ModuleUtil.getModuleForCompleteKey(moduleClass, completeKey);
    }


    private Exporter createExporter(JaxbExporter jaxbExporter, PageBuilder pageBuilder) throws DomainObjectCreateException {
        try {
            // The exporter is bound to the page builder that was just built, then its properties
            // are filled from the stored string map.
            Exporter exporter = this.exporterManager.getExporter(jaxbExporter.exporterId, pageBuilder);
            BeanUtils.populate(exporter, jaxbExporter.properties);

            // Template handling applies only to persistable exporters that have a stored template
            // ID; otherwise no template is set here.
            if (exporter instanceof PersistableExporter) {
                if (jaxbExporter.templateId != null) {
                    Template template = this.templateManager.getTemplate(jaxbExporter.templateId);

                    // A stored ID that no longer resolves falls back to the exporter's fallback
                    // template with a warning, instead of failing the whole scheme.
                    if(template == null) {
                        template = this.templateManager.getFallbackTemplate(jaxbExporter.exporterId);
                        logger.warn("The selected template with ID '" + jaxbExporter.templateId + "' could not be loaded, using the fallback template for exporter with ID '" + jaxbExporter.exporterId + "'.");
                    }

                    // Creation fails only when both the selected template and the fallback
                    // template are missing.
                    if(template == null) {
                        throw new DomainObjectCreateException("Could neither create the selected template with ID '" + jaxbExporter.templateId + "', nor the fallback template for exporter with ID '" + jaxbExporter.exporterId + "'.");
                    }

                    ((PersistableExporter) exporter).setTemplate(template);
                }
            }

            return exporter;

        } catch (ExporterException e) {
            // This catch adds a message; the remaining catches wrap the cause alone.
            throw new DomainObjectCreateException("Could not reconstitute exporter:", e);
        } catch (ClassCastException e) {
            throw new DomainObjectCreateException(e);
        } catch (PluginException e) {
            throw new DomainObjectCreateException(e);
        } catch (IllegalAccessException e) {
            throw new DomainObjectCreateException(e);
        } catch (InvocationTargetException e) {
            throw new DomainObjectCreateException(e);
        }
    }


    @Override
    public JaxbExportScheme createJaxbExportScheme(ExportScheme exportScheme) {
        String id = exportScheme.getId();
        String name = exportScheme.getName();
        String description = exportScheme.getDescription();
        JaxbPageSelectionStrategy pageSelectionStrategy = createJaxbPageSelectionStrategy(exportScheme.getPageSelectionStrategy());
        JaxbPageBuilder pageBuilder = createJaxbPageBuilder(exportScheme.getPageBuilder());
        JaxbExporter exporter = createJaxbExporter(exportScheme.getExporter());
        boolean exportAdhocPublishedOnly = exportScheme.isExportAdhocPublishedOnly();

        return new JaxbExportScheme(id, name, description, pageSelectionStrategy, pageBuilder, exporter, exportAdhocPublishedOnly);
    }


    @Override
    public JaxbPageSelectionStrategy createJaxbPageSelectionStrategy(PageSelectionStrategy pageSelectionStrategy) {
        // The type identifier is stored as the complete key, which createPageSelectionStrategy
        // later resolves back to a module.
        String completeKey = pageSelectionStrategy.getTypeIdentifier();
        Map<String, String> properties = Maps.newHashMap();
        this.copyExportComponentProperties(properties, pageSelectionStrategy);
        return new JaxbPageSelectionStrategy(completeKey, properties);
    }


    private void copyExportComponentProperties(Map<String, String> map, Extension component) {
        // A component that returns a null list is treated as declaring no properties, which leaves
        // the map empty.
        List<String> configPropList = component.getConfigurationProperties();
        if (configPropList == null) {
            configPropList = new ArrayList<>(0);
        }
        for (String propName : configPropList) {
            try {
                // BeanUtils returns the property as a string, matching the string maps that
                // BeanUtils.populate reads on the way in.
                String value = BeanUtils.getProperty(component, propName);
                map.put(propName, value);
            } catch (NoSuchMethodException e) {
                // A property that cannot be read is logged and skipped, and the remaining
                // properties are still copied.
                logger.warn("Could not extract configuration property '" + propName + "' of " + component.getTypeIdentifier(), e);
            } catch (InvocationTargetException e) {
                logger.warn("Could not extract configuration property '" + propName + "' of " + component.getTypeIdentifier(), e);
            } catch (IllegalAccessException e) {
                logger.warn("Could not extract configuration property '" + propName + "' of " + component.getTypeIdentifier(), e);
            }
        }
    }


    private JaxbPageBuilder createJaxbPageBuilder(PageBuilder pageBuilder) {
        // These stay null rather than false when a processor is absent; createPageBuilder reads
        // null as false, so both give the same result on the way back in.
        Boolean replaceThumbnailsWithFullSize = null;
        Boolean convertImageGalleries = null;
        Boolean usePageLabelsAsIndexTerms = null;
        BuilderConfig config = pageBuilder.getBuilderConfig();

        // Matches by suffix only, so the plugin key prefix does not matter; processors with any
        // other identifier set no flag.
        for (PostProcessor proc : config.getEnabledPostprocessors()) {
            if (StringUtils.endsWith(proc.getTypeIdentifier(), ":thumbnail")) {
                replaceThumbnailsWithFullSize = true;
            } else if (StringUtils.endsWith(proc.getTypeIdentifier(), ":macro-postprocessor-gallery")) {
                convertImageGalleries = true;
            } else if (StringUtils.endsWith(proc.getTypeIdentifier(), ":pagelabelindexterm")) {
                usePageLabelsAsIndexTerms = true;
            }
        }

        return new JaxbPageBuilder(
            config.isProcessTocMacros(),
            config.isProcessChildrenMacros(),
            config.isHeadingPromotionEnabled(),
            config.isProcessSectionColumnMacroAsTable(),
            replaceThumbnailsWithFullSize,
            convertImageGalleries,
            usePageLabelsAsIndexTerms,
            config.isProcessNumberedHeadingsMacros()
        );
    }


    private JaxbExporter createJaxbExporter(Exporter exporter) {
        // Stays null for a non-persistable exporter or when no template is set, and createExporter
        // then restores no template.
        String templateId = null;
        if (exporter instanceof PersistableExporter) {
            PersistableExporter exp = (PersistableExporter) exporter;
            if (exp.getTemplate() != null) {
                templateId = exp.getTemplate().getId();
            }
        }
        Map<String, String> properties = Maps.newHashMap();
        this.copyExportComponentProperties(properties, exporter);
        return new JaxbExporter(exporter.getTypeIdentifier(), templateId, properties);
    }


}
