/*
 * Stores customizable text templates per space, or globally when there is no space key, as one
 * XStream XML map from template id to JaxbTextTemplate kept in a Bandana value. It also resolves
 * templates that ship as plugin modules. Lookups branch on the form of the id: an id with a colon
 * is a plugin module complete key, and any other id is a composite id of a stored template. Each
 * save or delete reads the whole map, changes one entry and writes the whole map back. Both also
 * remove the Confluence attachments behind static resources that a template no longer references.
 */
package com.k15t.scroll.text.services.template.impl;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.google.common.collect.Maps;
import com.k15t.scroll.confluence.io.ConfluenceClassLoaderHelper;
import com.k15t.scroll.confluence.io.TemplateRelativeResource;
import com.k15t.scroll.confluence.model.CompositeId;
import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.confluence.services.admin.impl.AbstractAdminManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.template.TemplateDescriptor;
import com.k15t.scroll.confluence.services.template.TemplateType;
import com.k15t.scroll.confluence.util.AttachmentHelper;
import com.k15t.scroll.confluence.util.ModuleUtil;
import com.k15t.scroll.confluence.util.ScrollExtensionUtil;
import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.text.model.template.StorableTextTemplate;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.services.domain.TextTemplateFactory;
import com.k15t.scroll.text.services.template.TextTemplateManager;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTextTemplateManager
        extends AbstractAdminManager
        implements TextTemplateManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BandanaManager bandanaManager;
    @Autowired
    private AttachmentManager attachmentManager;
    @Autowired
    private PluginAccessor pluginAccessor;
    @Autowired
    private TextTemplateFactory textTemplateFactory;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private AttachmentHelper attachmentHelper;
    /**
     * Resolves the content entity whose attachments hold a template's template-relative resources,
     * and collects those attachments.
     */
    @Autowired
    private TemplateHelper templateHelper;


    /**
     * Stored templates for the key come first. Plugin module templates are added only when the key
     * resolves to no space: the product's own template modules and the scroll-template extension
     * modules. Space-scoped lists therefore hold only stored templates.
     */
    @Override
    public List<TemplateDescriptor> getTemplates(String exporterKey, String spaceKey) {
        List<TemplateDescriptor> result = new ArrayList<>();
        Space space = spaceManager.getSpace(spaceKey);

        Map<String, JaxbTextTemplate> jaxbTemplates = loadTemplateMap(spaceKey);

        for(JaxbTextTemplate template : jaxbTemplates.values()) {
            // Each stored template keeps the type it was saved with and is tied to the resolved
            // space, which is null for the global scope.
            result.add(new TemplateDescriptor(template.getId(), template.getName(), template.getType(), space));
        }

        if(space == null) {
            List<TemplateModuleDescriptor<Template>> localModuleDescriptors = ModuleUtil.getAllModuleDescriptors(scrollProductInfoProvider.getTemplateModuleDescriptorClass());
            for(TemplateModuleDescriptor<?> md : localModuleDescriptors) {
                result.add(new TemplateDescriptor(md.getCompleteKey(), md.getName(), TemplateType.PluginModuleTemplate));
            }

            List<ModuleDescriptor<Object>> extensionModuleDescriptors = ScrollExtensionUtil.getModuleDescriptorsForExtensionType(
                pluginAccessor, "scroll-template"
            );
            for(ModuleDescriptor<Object> md : extensionModuleDescriptors) {
                // A non-blank compatibleExporters param keeps the extension only if it contains
                // the exporter key as a substring. For example, with "html,pdf", key "pdf" is kept
                // and "docx" is skipped. A missing or blank param keeps the extension for every
                // exporter.
                String compatibility = md.getParams().get("compatibleExporters");
                if (StringUtils.isNotBlank(compatibility) && !compatibility.contains(exporterKey)) {
                    continue;
                }
                result.add(new TemplateDescriptor(md.getCompleteKey(), md.getName(), TemplateType.PluginModuleTemplate));
            }
        }
        return result;
    }

    /**
     * Returns null when nothing matches, not an exception. A colon id belonging to this product's
     * plugin is loaded as a local module, and any other colon id is looked up as an extension
     * module. A non-colon id must be a valid composite id whose space still exists, or which has
     * no space key, and is read from that scope's stored map.
     */
    @Override
    public TextTemplate getTemplate(String id) {
        if(StringUtils.contains(id, ':')) {
            // Matching on the plugin key plus ':' keeps a different plugin whose key merely begins
            // with the same characters from counting as this product's.
            if (StringUtils.startsWith(id, scrollProductInfoProvider.getPluginKey() + ":")) {
                return loadLocalPluginModuleTextTemplate(id);
            } else {
                ModuleDescriptor<Object> md = ScrollExtensionUtil.getModuleDescriptorByCompleteKey(pluginAccessor, id);
                return md != null ? loadExtensionTextTemplate(md) : null;
            }
        } else {
            if(CompositeId.isValidCompositeId(id)) {
                CompositeId compositeId = CompositeId.parse(id);
                if(isCustomizableTemplate(compositeId)) {
                    // The map is keyed by the full id string, as written in
                    // createOrUpdateTextTemplate.
                    JaxbTextTemplate jaxbTextTemplate = loadTemplateMap(compositeId.getSpaceKey()).get(id);
                    if(jaxbTextTemplate == null) {
                        return null;
                    } else {
                        logger.debug("Loaded template from storage: {}", jaxbTextTemplate);
                        return textTemplateFactory.createTextTemplate(jaxbTextTemplate);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns null, with a warning logged, when the module is disabled, is not a TextTemplate, or
     * raises a PluginException while loading.
     */
    private TextTemplate loadLocalPluginModuleTextTemplate(String templateId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Loading plugin module template with key '" + templateId + "'.");
        }
        TextTemplate result = null;

        if (pluginAccessor.isPluginModuleEnabled(templateId)) {
            try {
                result = ModuleUtil.getModuleForCompleteKey(TextTemplate.class, templateId);

            } catch (ClassCastException e) {
                logger.warn("Could not cast a plugin module with key '" + templateId + "' to TextTemplate:", e);
            } catch (PluginException e) {
                logger.warn("PluginException occurred while loading plugin module with key: '" + templateId + "'.", e);
            }
        } else {
            logger.warn("Trying to load a disabled plugin module: '" + templateId + "'.");
        }

        return result;
    }

	/**
	 * Sorts resources the same way as TextTemplateModuleDescriptor.init, except that renderer
	 * resources are ignored and an empty renderer map is passed. Part names are lowercased, so
	 * "Header" and "header" collide and the later one wins. Parts with a blank name or location
	 * are dropped, while static resources are kept without checks.
	 */
	private TextTemplate loadExtensionTextTemplate(ModuleDescriptor<Object> moduleDescriptor) {
        Map<String, ResourceDescriptor> parts = new HashMap<>();
        List<ResourceDescriptor> staticFiles = new ArrayList<>();

        for(ResourceDescriptor resource : moduleDescriptor.getResourceDescriptors()) {
            String name = resource.getName();
            String location = resource.getLocation();
            if(StringUtils.equalsIgnoreCase("template-part", resource.getType())) {
                if(!StringUtils.isBlank(name) && !StringUtils.isBlank(location)) {
                    parts.put(name.toLowerCase(), resource);
                }
            } else if(StringUtils.equalsIgnoreCase("renderer", resource.getType())) {
                // skipped!
            } else if(StringUtils.equalsIgnoreCase("static-resource", resource.getType())) {
                staticFiles.add(resource);
            }
        }

        // Looks up the settings resource by the type and name constants that the text template
        // module descriptor defines.
        ResourceDescriptor templateSettings = moduleDescriptor.getResourceDescriptor(
            TextTemplateModuleDescriptor.TEXT_TEMPLATE_RESOURCES_TYPE,
            TextTemplateModuleDescriptor.TEXT_TEMPLATE_SETTINGS_NAME
        );
        String copyDefaultResourcesAsString = moduleDescriptor.getParams().get(TextTemplateModuleDescriptor.COPY_DEFAULT_RESOURCES);
        // A missing or blank param means true. Otherwise BooleanUtils.toBoolean decides, so
        // "true", "yes" or "on" give true and "false" or any other text gives false.
        boolean copyDefaultResources =  StringUtils.isBlank(copyDefaultResourcesAsString) || BooleanUtils.toBoolean(copyDefaultResourcesAsString);

        return textTemplateFactory.createPluginModuleTextTemplate(
            moduleDescriptor.getName(),
            moduleDescriptor.getCompleteKey(),
            parts,
            new HashMap<>(),
            staticFiles,
            templateSettings,
            new ConfluenceClassLoaderHelper(moduleDescriptor),
            copyDefaultResources
        );
    }

    /**
     * The result is named FALLBACK and carries the product's default template id for the exporter.
     * It has no parts, renderers, static files or settings, reads resources through this product's
     * plugin class loader, and always copies default resources.
     */
    @Override
    public TextTemplate getFallbackTemplate(String exporterKey) {
        Plugin plugin = pluginAccessor.getPlugin(scrollProductInfoProvider.getPluginKey());
        String id = scrollProductInfoProvider.getDefaultTemplateId(exporterKey);
        return textTemplateFactory.createPluginModuleTextTemplate(
            "FALLBACK",
            id,
            null,
            null,
            null,
            null,
            new ConfluenceClassLoaderHelper(plugin),
            true
        );
    }


    /**
     * Accepts only StorableTextTemplate, and rejects other types with IllegalArgumentException
     * before any permission check. A null space means the global scope. The passed template is
     * returned, carrying the id it was saved under.
     */
    @Override
    public StorableTextTemplate createOrUpdateTextTemplate(Space space, TextTemplate textTemplate) {
        if (!(textTemplate instanceof StorableTextTemplate)) {
            throw new IllegalArgumentException("Could not store TextTemplate '" + textTemplate.getId() + "' in space '" + space + "' because it is of type '" + textTemplate.getClass().getCanonicalName() + "'.");
        }

        // assert permissions
        String spaceKey = space != null ? space.getKey() : null;
        // Runs before the stored map is read or written.
        assertAdminPermissions(spaceKey);

        // cast template and load template map
        StorableTextTemplate template = (StorableTextTemplate) textTemplate;
        Map<String, JaxbTextTemplate> templateMap = loadTemplateMap(spaceKey);

        // check if ID is valid
        String id = template.getId();
        // A template whose id is not a valid composite id, such as a new one, gets a freshly
        // generated id for this scope. The id is set on the template itself, so the caller sees it
        // as well.
        if (!CompositeId.isValidCompositeId(id)) {
            // if not, generate a new one and set it on the template
            id = CompositeId.generateNew(spaceKey).toString();
            template.setId(id);
        }

        // find old version if available
        JaxbTextTemplate oldVersion = templateMap.get(id);
        JaxbTextTemplate newVersion = textTemplateFactory.createJaxbTextTemplate(template);
        logger.debug("Received template for saving, now processing resources: {}", newVersion);

        // process resources of template
        ContentEntityObject scopeEntity = templateHelper.getScopeEntity(space);
        // Attachments are pruned only when a previous version exists, since a new template has
        // nothing to remove.
        if(oldVersion != null) {
            logger.debug("The old version of the template is: {}", oldVersion);
            stripRemovedStaticResources(oldVersion, newVersion, scopeEntity);
        }
        logger.debug("Resource processing finished, saving template: {}", newVersion);

        // store template map
        templateMap.put(id, newVersion);
        storeTemplateMap(spaceKey, templateMap);

        // return template
        return template;
    }

    /**
     * Deletes each attachment on the scope entity that the old version referenced as a
     * template-relative resource and the new version no longer does. Attachments are matched by
     * location, and one that cannot be found is only logged.
     */
    private void stripRemovedStaticResources(JaxbTextTemplate oldVersion, JaxbTextTemplate newVersion, ContentEntityObject scopeEntity) {
        for(JaxbStaticResource staticResource : findRemovedResources(oldVersion, newVersion)) {
            String type = staticResource.getResource().getType();
            String location = staticResource.getResource().getLocation();
            if (TemplateRelativeResource.class.getName().equals(type)) {
                Attachment attachment = attachmentManager.getAttachment(scopeEntity, location);
                if (attachment != null) {
                    logger.debug("Removing attachment with URL \"{}\" while stripping removed resources from template.", location);
                    attachmentManager.removeAttachmentFromServer(attachment);
                } else {
                    logger.warn("Could not load attachment with URL \"{}\" which had been scheduled for deletion while stripping removed resources from template.", location);
                }
            }
        }
    }

    /**
     * Computes a set difference on locations. For example, old {a.css, b.png} and new {b.png,
     * c.js} give only the resource for a.css. removeAll on the key set view removes entries from
     * the local old-version map, whose values view is returned.
     */
    static Collection<JaxbStaticResource> findRemovedResources(
        JaxbTextTemplate oldVersion,
        JaxbTextTemplate newVersion) {

        Map<String, JaxbStaticResource> attachmentsInOldVersion = getAttachmentsByName(oldVersion);
        Map<String, JaxbStaticResource> attachmentsInNewVersion = getAttachmentsByName(newVersion);
        attachmentsInOldVersion.keySet().removeAll(attachmentsInNewVersion.keySet());
        return attachmentsInOldVersion.values();
    }

    /**
     * Keys are resource locations, and only resources whose type equals TemplateRelativeResource's
     * class name are included. When two resources share a location, the later one wins.
     */
    private static Map<String, JaxbStaticResource> getAttachmentsByName(JaxbTextTemplate template) {
        Map<String, JaxbStaticResource> attachmentsByLocation = Maps.newHashMap();
        for(JaxbStaticResource staticResource : template.getStaticResources()) {
            String type = staticResource.getResource().getType();
            String location = staticResource.getResource().getLocation();
            if(TemplateRelativeResource.class.getName().equals(type)) {
                attachmentsByLocation.put(location, staticResource);
            }
        }
        return attachmentsByLocation;
    }

    /**
     * Any id that is not a valid composite id, such as a plugin module key, raises
     * UnsupportedOperationException. An id whose space no longer exists, or that is absent from
     * the map, is ignored without error. Attachments are removed before the map entry, and the map
     * is saved only when an entry was found.
     */
    @Override
    public void deleteTemplate(String id) {
        if (CompositeId.isValidCompositeId(id)) {
            CompositeId compositeId = CompositeId.parse(id);
            if (isCustomizableTemplate(compositeId)) {
                assertAdminPermissions(compositeId.getSpaceKey());
                Map<String, JaxbTextTemplate> templateMap = loadTemplateMap(compositeId.getSpaceKey());
                JaxbTextTemplate template = templateMap.get(id);
                if (template != null) {
                    deleteTemplateResources(template);
                    templateMap.remove(id);
                    storeTemplateMap(compositeId.getSpaceKey(), templateMap);
                }
            }
        } else {
            throw new UnsupportedOperationException(id);
        }
    }

    /**
     * Deletes only the attachments TemplateHelper can resolve; an unresolved scope or a missing
     * attachment just yields fewer of them.
     */
    private void deleteTemplateResources(JaxbTextTemplate template) {
        for(Attachment attachment : templateHelper.collectAttachments(template)) {
            logger.debug("Removing attachment \"{}\" while deleting template with ID \"{}\".", attachment.getDownloadPath(), template.getId());
            attachmentManager.removeAttachmentFromServer(attachment);
        }
    }

    /**
     * Passing false for lookUp keeps Bandana from falling back to the parent context, so a space
     * without its own value does not see global templates. Without a stored value, a new empty
     * HashMap is returned, which callers may fill and store.
     */
    @SuppressWarnings("unchecked")
	private Map<String, JaxbTextTemplate> loadTemplateMap(String spaceKey) {
        XStream xs = new XStream();
        BandanaContext bandanaCtx = getBandanaContext(spaceKey);

        Object mapAsObject = bandanaManager.getValue(bandanaCtx, scrollProductInfoProvider.getTemplateBandanaKey(), false);
        if (mapAsObject == null) {
            return new HashMap<>();
        }

        String mapAsString = (String) mapAsObject;
        return (Map<String, JaxbTextTemplate>) xs.fromXML(mapAsString);
    }

    /**
     * Overwrites the scope's value with the serialized map; an emptied map is stored as such
     * rather than removed.
     */
    private void storeTemplateMap(String spaceKey, Map<String, JaxbTextTemplate> templateMap) {
        XStream xs = new XStream();
        BandanaContext bandanaCtx = getBandanaContext(spaceKey);
        String mapAsString = xs.toXML(templateMap);
        bandanaManager.setValue(bandanaCtx, scrollProductInfoProvider.getTemplateBandanaKey(), mapAsString);
    }


    /**
     * A null or empty key selects the global context, which is the scope used when the space is
     * null.
     */
    private BandanaContext getBandanaContext(String spaceKey) {
        return StringUtils.isEmpty(spaceKey) ? ConfluenceBandanaContext.GLOBAL_CONTEXT : new ConfluenceBandanaContext(spaceKey);
    }

    /**
     * True for ids without a space key, which are global templates, or whose space still exists.
     * Ids of a space that no longer exists are treated like unknown ids.
     */
    private boolean isCustomizableTemplate(CompositeId compositeId) {
        String spaceKey = compositeId.getSpaceKey();
        return spaceKey == null || spaceManager.getSpace(spaceKey) != null;
    }
}
