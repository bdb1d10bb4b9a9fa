/*
 * Finds the Confluence content entity that owns a template's attachments, and collects the
 * attachments that a stored template's static resources point to. A space scope maps to the space
 * description, and the global scope maps to the global description from the settings manager. The
 * overloads chain together: a template goes through its composite id, a key or composite id is
 * resolved to a space, and the space is resolved to its description. The overloads differ in how
 * they treat a space key that matches no space.
 */
package com.k15t.scroll.text.services.template.impl;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.google.common.collect.Lists;
import com.k15t.scroll.confluence.io.TemplateRelativeResource;
import com.k15t.scroll.confluence.model.CompositeId;
import com.k15t.scroll.confluence.util.AttachmentHelper;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemplateHelper {

    private static final Logger logger = LoggerFactory.getLogger(TemplateHelper.class);

    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private AttachmentManager attachmentManager;
    @Autowired
    private AttachmentHelper attachmentHelper;

    /**
     * A null key selects the global description. A key matching no space also gives a null space,
     * so it too falls back to the global description.
     */
    public ContentEntityObject getScopeEntity(@Nullable String spaceKey) {
        return getScopeEntity(spaceKey != null ? spaceManager.getSpace(spaceKey) : null);
    }

    public ContentEntityObject getScopeEntity(@Nullable Space space) {
        return space != null ? space.getDescription() : settingsManager.getGlobalDescription();
    }

    /**
     * Only customizable templates have a scope, and their id must be a valid composite id or
     * Validate throws IllegalArgumentException. Plugin module templates, and any other type, give
     * null.
     */
    @Nullable
    public ContentEntityObject getScopeEntity(JaxbTextTemplate template) {
        switch (template.getType()) {
            case CustomizableTemplate:
                Validate.isTrue(CompositeId.isValidCompositeId(template.getId()), "Cannot determine scope entity because template ID is not valid.");
                return getScopeEntity(CompositeId.parse(template.getId()));
            case PluginModuleTemplate:
                return null;
        }
        return null;
    }

    /**
     * Unlike the string overload, a space key that matches no space returns null rather than the
     * global description. Attachments of such a template are therefore never looked up in the
     * global scope.
     */
    @Nullable
    public ContentEntityObject getScopeEntity(CompositeId compositeId) {
        Space space = null;
        if (compositeId.hasSpaceKey()) {
            space = spaceManager.getSpace(compositeId.getSpaceKey());
            if (space == null) {
                logger.warn("Did not find space for key \"{}\".", compositeId.getSpaceKey());
                return null;
            }
        }
        return getScopeEntity(space);
    }

    /**
     * Always returns a new mutable list. It is empty for plugin module templates and when the
     * scope cannot be resolved. Attachments missing from the scope entity are logged and skipped,
     * so the list can be shorter than the template's static resources.
     */
    public List<Attachment> collectAttachments(JaxbTextTemplate template) {
        switch (template.getType()) {
            case CustomizableTemplate:
                ContentEntityObject scopeEntity = getScopeEntity(template);
                if (scopeEntity == null) {
                    logger.warn("Did not find scope entity for template with ID \"{}\".", template.getId());
                    return Lists.newArrayList();
                }
                List<Attachment> attachments = Lists.newArrayList();
                for (JaxbStaticResource staticResource : template.getStaticResources()) {
                    JaxbResource resource = staticResource.getResource();
                    // Only template-relative resources are backed by attachments, and each is
                    // fetched by its location on the scope entity. Resources that are null or of
                    // other types are left out.
                    if (resource != null && TemplateRelativeResource.class.getCanonicalName().equals(resource.getType())) {
                        Attachment attachment = attachmentManager.getAttachment(scopeEntity, resource.getLocation());
                        if (attachment != null) {
                            attachments.add(attachment);
                        } else {
                            logger.warn("Did not find attachment \"{}\" on scope entity of template with ID \"{}\".", resource.getLocation(), template.getId());
                        }
                    }
                }
                return attachments;
            case PluginModuleTemplate:
                return Lists.newArrayList();
        }
        return Lists.newArrayList();
    }
}
