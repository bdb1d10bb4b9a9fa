/*
 * Converts text-export templates between their JSON/REST form and domain template objects, and
 * builds templates from plugin module descriptors. Both creation paths assemble the same parts:
 * page layouts, static pages, CSS, a renderer map keyed by element class, and a list of static
 * resources. In that list the template's own resources come first, followed by mandatory and then
 * default resources whose target location is not already taken. The reverse conversion produces
 * the REST form and drops the renderer map, so renderers are rebuilt each time a template is
 * created. Subclasses supply the template path prefix, the default settings JSON location and the
 * mandatory and default resource lists that these steps depend on.
 */
package com.k15t.scroll.text.services.domain.impl;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.confluence.io.ConfluenceClassLoaderHelper;
import com.k15t.scroll.confluence.io.TemplateRelativeResource;
import com.k15t.scroll.confluence.model.CompositeId;
import com.k15t.scroll.confluence.services.download.ConfluenceDownloadResourceFactory;
import com.k15t.scroll.confluence.services.template.TemplateType;
import com.k15t.scroll.core.io.ClassLoaderHelper;
import com.k15t.scroll.core.io.ClasspathResource;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.PlainHtml;
import com.k15t.scroll.core.model.block.BlockError;
import com.k15t.scroll.core.model.block.Blockquote;
import com.k15t.scroll.core.model.block.ItemizedList;
import com.k15t.scroll.core.model.block.OrderedList;
import com.k15t.scroll.core.model.block.Panel;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Preformatted;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.block.TaskList;
import com.k15t.scroll.core.model.block.admonition.Info;
import com.k15t.scroll.core.model.block.admonition.Note;
import com.k15t.scroll.core.model.block.admonition.Tip;
import com.k15t.scroll.core.model.block.admonition.Warning;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.model.extension.PIElement;
import com.k15t.scroll.core.model.inline.Bookmark;
import com.k15t.scroll.core.model.inline.Footnote;
import com.k15t.scroll.core.model.inline.InlineError;
import com.k15t.scroll.core.model.inline.LineBreak;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.StatusBox;
import com.k15t.scroll.core.model.inline.formatting.Citation;
import com.k15t.scroll.core.model.inline.formatting.Monospaced;
import com.k15t.scroll.core.model.inline.formatting.Subscript;
import com.k15t.scroll.core.model.inline.formatting.Superscript;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Color;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Italics;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Strikethrough;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Strong;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Underline;
import com.k15t.scroll.core.model.inline.image.InlineImage;
import com.k15t.scroll.core.model.inline.link.AttachmentLink;
import com.k15t.scroll.core.model.inline.link.DocumentLink;
import com.k15t.scroll.core.model.inline.link.Link;
import com.k15t.scroll.core.model.inline.link.LinkTarget;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.core.util.EasyMap;
import com.k15t.scroll.text.exporter.TextExportContext;
import com.k15t.scroll.text.model.template.DefaultStaticResource;
import com.k15t.scroll.text.model.template.DefaultTextTemplate;
import com.k15t.scroll.text.model.template.MarginBox;
import com.k15t.scroll.text.model.template.PageLayout;
import com.k15t.scroll.text.model.template.StaticPage;
import com.k15t.scroll.text.model.template.StaticResource;
import com.k15t.scroll.text.model.template.StorableTextTemplate;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.renderer.AbstractTextRenderer;
import com.k15t.scroll.text.renderer.AttachmentLinkTextRenderer;
import com.k15t.scroll.text.renderer.DefaultTextRenderer;
import com.k15t.scroll.text.renderer.ImageTextRenderer;
import com.k15t.scroll.text.renderer.LineBreakRenderer;
import com.k15t.scroll.text.renderer.PageTextRenderer;
import com.k15t.scroll.text.renderer.SimpleTagTextRenderer;
import com.k15t.scroll.text.renderer.SimpleTextRenderer;
import com.k15t.scroll.text.services.domain.TextTemplateFactory;
import com.k15t.scroll.text.services.template.impl.TemplateHelper;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbMarginBox;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbPageLayout;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticPage;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticResource;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base for text template factories: the four abstract hooks feed every creation path, so
 * a subclass must implement all of them before any template can be built.
 */
public abstract class AbstractTextTemplateFactory implements TextTemplateFactory {

    /**
     * Uses the runtime class, so log output carries the concrete subclass name rather than this
     * abstract class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Parameter map attached by addRenderedResource. Every resource created that way shares this
     * single map instance, so changing it would change all of them at once.
     */
    static protected final Map<String, String> MAP_PARAM_NEEDS_RENDERING = EasyMap.build("needsRendering", "true");

    protected static final String DEFAULT_TEMPLATE_ID = "default";

    /**
     * Only needed to look up template-relative attachments on the scope entity while static
     * resources are converted from the REST form.
     */
    @Autowired
    private AttachmentManager attachmentManager;

    /**
     * Resolves every resource type that is not one of the three class names checked explicitly in
     * createStaticResource, on behalf of the current user.
     */
    @Autowired
    private ConfluenceDownloadResourceFactory confluenceDownloadResourceFactory;

    @Autowired
    protected TemplateRenderer templateRenderer;

    @Autowired
    private TemplateHelper templateHelper;

    /**
     * Loader used for resources read from the REST form, the default settings JSON in
     * getTemplateStencil, and the resources added by addResource and addRenderedResource.
     * createPluginModuleTextTemplate uses its own parameter instead.
     */
    private ClassLoaderHelper classLoaderHelper = new ConfluenceClassLoaderHelper();

    @Override
    public TextTemplate createTextTemplate(JaxbTextTemplate jaxbTextTemplate) {

        // Guava throws IllegalArgumentException when a customizable template has an ID that
        // CompositeId does not accept. Every other template type passes this check whatever its ID
        // is.
        Preconditions.checkArgument(!TemplateType.CustomizableTemplate.equals(jaxbTextTemplate.getType())
                || CompositeId.isValidCompositeId(jaxbTextTemplate.getId()),
            "Cannot convert customizable template without valid ID.");

        // Null layout maps and null static page lists from the request become empty collections,
        // so the template never holds null for them.
        Map<String, PageLayout> pageLayouts = convertPageLayoutMap(jaxbTextTemplate.getPageLayouts());
        List<StaticPage> staticPages = convertStaticPageList(jaxbTextTemplate.getStaticPages());

        // The scope entity may be null. In that case any TemplateRelativeResource in the request
        // makes createStaticResource throw IllegalArgumentException.
        ContentEntityObject scopeEntity = templateHelper.getScopeEntity(jaxbTextTemplate);
        // The request's own resources go in first so that they take precedence: addMissingResource
        // keeps the first entry for each target location.
        List<StaticResource> staticResources = convertStaticResourceList(jaxbTextTemplate, scopeEntity);
        // Mandatory resources are merged before default ones. For example, if the request already
        // holds a resource targeting "style.css", a mandatory or default resource with that same
        // target is skipped, and a mandatory one beats a default one with the same target.
        addMissingResources(staticResources, getMandatoryStaticResources());
        addMissingResources(staticResources, getDefaultStaticResources());

        // Only CustomizableTemplate yields a StorableTextTemplate. Every other type, including
        // PluginModuleTemplate, yields a DefaultTextTemplate. Both get a fresh built-in renderer
        // map without any plugin part overrides.
        switch (jaxbTextTemplate.getType()) {
            case CustomizableTemplate:
                return new StorableTextTemplate(jaxbTextTemplate.getId(), jaxbTextTemplate.getName(), createRendererMap(), pageLayouts, staticPages, staticResources, jaxbTextTemplate.getCss());
            default:
                return new DefaultTextTemplate(jaxbTextTemplate.getId(), jaxbTextTemplate.getName(), createRendererMap(), pageLayouts, staticPages, staticResources, jaxbTextTemplate.getCss());
        }
    }

    /**
     * Each map key becomes the layout's name. Iteration order does not matter because the result
     * is again a map.
     */
    protected Map<String, PageLayout> convertPageLayoutMap(Map<String, JaxbPageLayout> jaxbPageDefs) {
        Map<String, PageLayout> pageLayouts = new HashMap<String, PageLayout>();
        if (jaxbPageDefs != null) {
            for (String key : jaxbPageDefs.keySet()) {
                pageLayouts.put(key, createPageLayout(key, jaxbPageDefs.get(key)));
            }
        }
        return pageLayouts;
    }

    /**
     * Expects a non-null layout, since its CSS values are read straight away. Each margin box is
     * named after its map key and registered on the new layout.
     */
    protected PageLayout createPageLayout(String name, JaxbPageLayout jaxbPageLayout) {
        PageLayout pageDef = new PageLayout(name, jaxbPageLayout.getCssSize(), jaxbPageLayout.getCssMargin(), jaxbPageLayout.getCssPadding());

        Map<String, JaxbMarginBox> templateMarginBoxes = jaxbPageLayout.getMarginBoxes();
        if (templateMarginBoxes != null) {
            for (Map.Entry<String, JaxbMarginBox> entry : templateMarginBoxes.entrySet()) {
                pageDef.addMarginBox(createMarginBox(entry.getKey(), entry.getValue()));
            }
        }

        return pageDef;
    }

    protected MarginBox createMarginBox(String name, JaxbMarginBox template) {
        return new MarginBox(name, template.getContent());
    }

    /**
     * Keeps the order of the incoming list, and a null list becomes an empty one.
     */
    protected List<StaticPage> convertStaticPageList(List<JaxbStaticPage> jaxbStaticPages) {
        List<StaticPage> staticPages = new ArrayList<StaticPage>();
        if (jaxbStaticPages != null) {
            for (JaxbStaticPage jaxbStaticPage : jaxbStaticPages) {
                staticPages.add(createStaticPage(jaxbStaticPage));
            }
        }
        return staticPages;
    }

    protected StaticPage createStaticPage(JaxbStaticPage jaxbStaticPage) {
        return new StaticPage(jaxbStaticPage.getName(), jaxbStaticPage.getCssId(), jaxbStaticPage.getContent());
    }

    @Override
    public JaxbTextTemplate createJaxbTextTemplate(TextTemplate template) {
        // The cast requires a DefaultTextTemplate or a subclass of it. Any other TextTemplate
        // implementation fails here with a ClassCastException.
        DefaultTextTemplate textTemplate = (DefaultTextTemplate) template;

        String name = textTemplate.getName();

        // The type is derived from the runtime class: StorableTextTemplate maps to
        // CustomizableTemplate and everything else to PluginModuleTemplate, which mirrors the
        // switch in createTextTemplate.
        TemplateType type = TemplateType.PluginModuleTemplate;
        if (textTemplate instanceof StorableTextTemplate) {
            type = TemplateType.CustomizableTemplate;
        }

        Map<String, JaxbPageLayout> pageLayouts = Maps.newHashMap();
        Map<String, PageLayout> pageDefs = textTemplate.getPageLayouts();
        if (pageDefs != null) {
            for (Map.Entry<String, PageLayout> entry : pageDefs.entrySet()) {
                pageLayouts.put(entry.getKey(), createJaxbPageLayout(entry.getValue()));
            }
        }

        List<JaxbStaticPage> jaxbStaticPages = Lists.newArrayList();
        List<StaticPage> staticPages = textTemplate.getStaticPages();
        if (staticPages != null) {
            for (StaticPage page : staticPages) {
                jaxbStaticPages.add(createJaxbStaticPage(page));
            }
        }

        String css = textTemplate.getCss();

        List<JaxbStaticResource> staticResources = Lists.newArrayList();
        // Unlike page layouts and static pages, the static resource list is iterated without a
        // null check, so the template must supply a list.
        for (StaticResource staticResource : textTemplate.getStaticResources()) {
            staticResources.add(createJaxbStaticResource(staticResource));
        }

        // only customizable templates keep their ID
        String id = null;
        if (textTemplate instanceof StorableTextTemplate) {
            id = textTemplate.getId();
        }

        // The renderer map has no REST counterpart. Converting back through createTextTemplate
        // always builds the built-in renderer map again.
        return new JaxbTextTemplate(type, id, name, staticResources, pageLayouts, jaxbStaticPages, css);
    }

    /**
     * The resource's parameters and target location are passed through unchanged.
     */
    private JaxbStaticResource createJaxbStaticResource(StaticResource staticResource) {
        JaxbResource resource = createJaxbResource(staticResource.getResource());
        return new JaxbStaticResource(resource, staticResource.getTargetLocation(), staticResource.getParameters());
    }

    @Override
    public JaxbResource createJaxbResource(Resource resource) {
        // The type string is the class's canonical name. For top-level classes this equals
        // getName(), which is what createStaticResource compares against when the JSON is read
        // back.
        return new JaxbResource(resource.getClass().getCanonicalName(), resource.getLocation());
    }

    private JaxbStaticPage createJaxbStaticPage(StaticPage page) {
        return new JaxbStaticPage(page.getName(), page.getCssId(), page.getContent());
    }

    /**
     * A null margin box map becomes an empty map in the REST form, and each box keeps its map key
     * as its name.
     */
    private JaxbPageLayout createJaxbPageLayout(PageLayout layout) {
        String cssSize = layout.getCssSize();
        String cssMargin = layout.getCssMargin();
        String cssPadding = layout.getCssPadding();

        Map<String, MarginBox> marginBoxes = layout.getMarginBoxes();
        Map<String, JaxbMarginBox> jaxbMarginBoxes = Maps.newHashMap();
        if (marginBoxes != null) {
            for (Map.Entry<String, MarginBox> entry : marginBoxes.entrySet()) {
                jaxbMarginBoxes.put(entry.getKey(), createJaxbMarginBox(entry.getValue()));
            }
        }

        return new JaxbPageLayout(jaxbMarginBoxes, cssSize, cssMargin, cssPadding);
    }

    private JaxbMarginBox createJaxbMarginBox(MarginBox marginBox) {
        return new JaxbMarginBox(marginBox.getContent());
    }

    /**
     * Steps run in a fixed order: static resources with first-wins merging, then settings with a
     * fallback to the default JSON, then page layouts, then renderers with part overrides, and
     * finally static pages and CSS from whichever settings were loaded.
     */
    @Override
    public TextTemplate createPluginModuleTextTemplate(
            String name,
            String id,
            Map<String, ResourceDescriptor> parts,
            Map<String, ResourceDescriptor> renderers,
            List<ResourceDescriptor> staticFiles,
            ResourceDescriptor templateSettings,
            ClassLoaderHelper classLoaderHelper,
            boolean includeDefaultStaticResources) {

        //-- static resources --------------------------------------------------------------------------------

        List<StaticResource> staticResources = new ArrayList<StaticResource>();

        // first, add defined static resources
        if (staticFiles != null) {
            // Each declared static file becomes a classpath resource loaded through the given
            // helper. The descriptor's name serves as the target location.
            for (ResourceDescriptor rd : staticFiles) {
                // Passing ClasspathResource's class name selects the classpath branch of
                // createStaticResource. That branch reads neither the scope entity nor the
                // template, so both can be null here.
                StaticResource staticResource = createStaticResource("com.k15t.scroll.core.io.ClasspathResource",
                        rd.getLocation(),
                        rd.getName(),
                        rd.getParameters(),
                        classLoaderHelper,
                        null,
                        null
                );
                if (staticResource != null) {
                    // Also deduplicates among the declared files themselves, so when two files
                    // share a target location only the first one is kept.
                    addMissingResource(staticResources, staticResource);
                }
            }
        }

        // second, add mandatory resources
        addMissingResources(staticResources, getMandatoryStaticResources());

        // When the flag is false, only declared and mandatory resources end up in the template.
        if (includeDefaultStaticResources) {
            // next, add default resources
            addMissingResources(staticResources, getDefaultStaticResources());
        }

        //-- settings ----------------------------------------------------------------------------------------

        // either load the resource...
        JaxbTextTemplate jaxbTextTemplate = null;
        if (templateSettings != null) {
            try {
                // getJaxbTextTemplate wraps read and parse failures in RuntimeException. Catching
                // that here turns a broken settings file into a logged error followed by the
                // fallback below.
                jaxbTextTemplate = getJaxbTextTemplate(classLoaderHelper, templateSettings.getLocation());
            } catch (RuntimeException e) {
                logger.error("An error occurred while loading the settings resource for text template with ID '" + id + "' and name '" + name + "'.",
                        e);
            }
        }

        // ...or fall back to the default template
        if (jaxbTextTemplate == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Falling back to default settings for text template with ID '" + id + "' and name '" + name + "'.");
            }
            // The fallback is not wrapped in a try block, so a failure to read the default
            // settings JSON propagates to the caller.
            jaxbTextTemplate = getJaxbTextTemplate(classLoaderHelper, getDefaultJaxbTemplateJsonPath());
        }

        //-- page definitions --------------------------------------------------------------------------------
        Map<String, PageLayout> pageLayouts = jaxbTextTemplate != null ? convertPageLayoutMap(jaxbTextTemplate.getPageLayouts()) : new HashMap<String, PageLayout>(0);

        //-- renderers ---------------------------------------------------------------------------------------
        Map<Class<?>, AbstractTextRenderer> rendererMap = createRendererMap();

        // create template part lookup map
        Map<String, Class<?>> templatePartLookupMap = createTemplatePartLookupMap();

        // create renderers for defined parts
        if (parts != null) {
            for (Map.Entry<String, ResourceDescriptor> entry : parts.entrySet()) {
                // Part names are lowercased before lookup, so "Para", "PARA" and "para" all
                // resolve to Para. Names that are not in the lookup map are skipped silently.
                Class<?> elementClass = templatePartLookupMap.get(entry.getKey().toLowerCase());

                if (elementClass != null) {
                    // A part replaces the built-in renderer for its element class and uses the
                    // template ID instead of "default". For example, a part named "paragraph" maps
                    // to Para and installs a DefaultTextRenderer on the descriptor's location.
                    // Page, the two image types and AttachmentLink get their specialised renderer
                    // classes instead.
                    if (Page.class.equals(elementClass)) {
                        rendererMap.put(elementClass, new PageTextRenderer(id, entry.getValue().getLocation(), templateRenderer));
                    } else if (Image.class.equals(elementClass)) {
                        rendererMap.put(elementClass, new ImageTextRenderer(id, entry.getValue().getLocation(), templateRenderer));
                    } else if (InlineImage.class.equals(elementClass)) {
                        rendererMap.put(elementClass, new ImageTextRenderer(id, entry.getValue().getLocation(), templateRenderer));
                    } else if (AttachmentLink.class.equals(elementClass)) {
                        rendererMap.put(elementClass, new AttachmentLinkTextRenderer(id, entry.getValue().getLocation(), templateRenderer));
                    } else {
                        rendererMap.put(elementClass, new DefaultTextRenderer(id, entry.getValue().getLocation(), templateRenderer));
                    }
                }
            }
        }

        //-- assemble template -------------------------------------------------------------------------------

        List<StaticPage> staticPages = convertStaticPageList(jaxbTextTemplate.getStaticPages());

        String css = jaxbTextTemplate.getCss();

        // This path always returns a DefaultTextTemplate, never a StorableTextTemplate, so
        // createJaxbTextTemplate reports it as a plugin module template without an ID.
        return new DefaultTextTemplate(id, name, rendererMap, pageLayouts, staticPages, staticResources, css);
    }

    protected abstract Collection<StaticResource> getDefaultStaticResources();

    protected abstract Collection<StaticResource> getMandatoryStaticResources();

    /**
     * The prefix is concatenated directly with file names. For example, "templates/" plus
     * "section.vm" gives "templates/section.vm", so the prefix must include any trailing
     * separator.
     */
    protected abstract String getTemplatePath();

    /**
     * Maps lowercase part names to element classes. "para" and "paragraph" both resolve to Para.
     * Footnote has a key but no built-in renderer in createRendererMap, and Preformatted has a
     * built-in renderer but no key, so plugin parts cannot replace it.
     */
    protected Map<String, Class<?>> createTemplatePartLookupMap() {
        Map<String, Class<?>> templatePartLookupMap = new HashMap<String, Class<?>>();
        templatePartLookupMap.put("attachmentlink", AttachmentLink.class);
        templatePartLookupMap.put("blockerror", BlockError.class);
        templatePartLookupMap.put("blockquote", Blockquote.class);
        templatePartLookupMap.put("citation", Citation.class);
        templatePartLookupMap.put("color", Color.class);
        templatePartLookupMap.put("documentlink", DocumentLink.class);
        templatePartLookupMap.put("heading", Heading.class);
        templatePartLookupMap.put("image", Image.class);
        templatePartLookupMap.put("info", Info.class);
        templatePartLookupMap.put("inlineerror", InlineError.class);
        templatePartLookupMap.put("inlineimage", InlineImage.class);
        templatePartLookupMap.put("italics", Italics.class);
        templatePartLookupMap.put("itemizedlist", ItemizedList.class);
        templatePartLookupMap.put("tasklist", TaskList.class);
        templatePartLookupMap.put("linebreak", LineBreak.class);
        templatePartLookupMap.put("link", Link.class);
        templatePartLookupMap.put("linktarget", LinkTarget.class);
        templatePartLookupMap.put("listitem", com.k15t.scroll.core.model.block.List.Item.class);
        templatePartLookupMap.put("tasklistitem", TaskList.TaskListItem.class);
        templatePartLookupMap.put("monospaced", Monospaced.class);
        templatePartLookupMap.put("note", Note.class);
        templatePartLookupMap.put("orderedlist", OrderedList.class);
        templatePartLookupMap.put("page", Page.class);
        templatePartLookupMap.put("panel", Panel.class);
        templatePartLookupMap.put("para", Para.class);
        templatePartLookupMap.put("paragraph", Para.class);
        templatePartLookupMap.put("pi", PIElement.class);
        templatePartLookupMap.put("programlisting", Programlisting.class);
        templatePartLookupMap.put("section", Section.class);
        templatePartLookupMap.put("status", StatusBox.class);
        templatePartLookupMap.put("strikethrough", Strikethrough.class);
        templatePartLookupMap.put("strong", Strong.class);
        templatePartLookupMap.put("subscript", Subscript.class);
        templatePartLookupMap.put("superscript", Superscript.class);
        templatePartLookupMap.put("table", Table.class);
        templatePartLookupMap.put("tablebody", Table.Body.class);
        templatePartLookupMap.put("tablecell", Table.Cell.class);
        templatePartLookupMap.put("tablefooter", Table.Footer.class);
        templatePartLookupMap.put("tableheader", Table.Header.class);
        templatePartLookupMap.put("tablerow", Table.Row.class);
        templatePartLookupMap.put("text", SimpleText.class);
        templatePartLookupMap.put("tip", Tip.class);
        templatePartLookupMap.put("underline", Underline.class);
        templatePartLookupMap.put("warning", Warning.class);
        templatePartLookupMap.put("footnote", Footnote.class);
        templatePartLookupMap.put("plainhtml", PlainHtml.class);
        templatePartLookupMap.put("bookmark", Bookmark.class);
        return templatePartLookupMap;
    }

    /**
     * Builds a new map on every call and reads getTemplatePath once. The SimpleTagTextRenderer
     * constants are shared instances across all maps, while the template-backed renderers are
     * created anew each time.
     */
    protected Map<Class<?>, AbstractTextRenderer> createRendererMap() {
        Map<Class<?>, AbstractTextRenderer> renderers = new HashMap<Class<?>, AbstractTextRenderer>();
        String templatePath = getTemplatePath();

        //-- simple elements ---------------------------------------------------------------------------------

        renderers.put(SimpleText.class, new SimpleTextRenderer());
        renderers.put(LineBreak.class, new LineBreakRenderer());

        // Task lists and their items reuse the itemized list and item renderers, so they come out
        // in the same form as plain bulleted lists.
        renderers.put(ItemizedList.class, SimpleTagTextRenderer.ITEMIZED_LIST);
        renderers.put(OrderedList.class, SimpleTagTextRenderer.ORDERED_LIST);
        renderers.put(TaskList.class, SimpleTagTextRenderer.ITEMIZED_LIST);
        renderers.put(com.k15t.scroll.core.model.block.List.Item.class, SimpleTagTextRenderer.ITEM);
        renderers.put(TaskList.TaskListItem.class, SimpleTagTextRenderer.ITEM);

        renderers.put(Italics.class, SimpleTagTextRenderer.ITALIC);

        renderers.put(Monospaced.class, SimpleTagTextRenderer.MONOSPACED);
        renderers.put(Preformatted.class, SimpleTagTextRenderer.PREFORMATTED);

        renderers.put(Strikethrough.class, SimpleTagTextRenderer.STRIKETHROUGH);
        renderers.put(Strong.class, SimpleTagTextRenderer.STRONG);
        renderers.put(Subscript.class, SimpleTagTextRenderer.SUBSCRIPT);
        renderers.put(Superscript.class, SimpleTagTextRenderer.SUPERSCRIPT);
        renderers.put(Underline.class, SimpleTagTextRenderer.UNDERLINED);

        renderers.put(Table.Header.class, SimpleTagTextRenderer.TABLE_HEADER);
        renderers.put(Table.Footer.class, SimpleTagTextRenderer.TABLE_FOOTER);
        renderers.put(Table.Body.class, SimpleTagTextRenderer.TABLE_BODY);

        renderers.put(BlockError.class, SimpleTagTextRenderer.ERROR_BLOCK);
        renderers.put(InlineError.class, SimpleTagTextRenderer.ERROR_INLINE);

        //-- complex elements --------------------------------------------------------------------------------

        renderers.put(Section.class, new DefaultTextRenderer("default", templatePath + "section.vm", templateRenderer));
        renderers.put(Para.class, new DefaultTextRenderer("default", templatePath + "paragraph.vm", templateRenderer));

        renderers.put(Link.class, new DefaultTextRenderer("default", templatePath + "link-web.vm", templateRenderer));
        renderers.put(DocumentLink.class, new DefaultTextRenderer("default", templatePath + "link-page.vm", templateRenderer));

        renderers.put(Table.class, new DefaultTextRenderer("default", templatePath + "table.vm", templateRenderer));
        renderers.put(Table.Row.class, new DefaultTextRenderer("default", templatePath + "table-row.vm", templateRenderer));
        renderers.put(Table.Cell.class, new DefaultTextRenderer("default", templatePath + "table-cell.vm", templateRenderer));

        // The four admonition types share one template file, but each has its own renderer
        // instance.
        renderers.put(Info.class, new DefaultTextRenderer("default", templatePath + "admonition.vm", templateRenderer));
        renderers.put(Note.class, new DefaultTextRenderer("default", templatePath + "admonition.vm", templateRenderer));
        renderers.put(Tip.class, new DefaultTextRenderer("default", templatePath + "admonition.vm", templateRenderer));
        renderers.put(Warning.class, new DefaultTextRenderer("default", templatePath + "admonition.vm", templateRenderer));
        renderers.put(Panel.class, new DefaultTextRenderer("default", templatePath + "panel.vm", templateRenderer));

        renderers.put(Programlisting.class, new DefaultTextRenderer("default", templatePath + "programlisting.vm", templateRenderer));

        renderers.put(Blockquote.class, new DefaultTextRenderer("default", templatePath + "blockquote.vm", templateRenderer));

        renderers.put(Citation.class, new DefaultTextRenderer("default", templatePath + "citation.vm", templateRenderer));
        renderers.put(Color.class, new DefaultTextRenderer("default", templatePath + "color.vm", templateRenderer));
        renderers.put(Heading.class, new DefaultTextRenderer("default", templatePath + "heading.vm", templateRenderer));
        renderers.put(LinkTarget.class, new DefaultTextRenderer("default", templatePath + "anchor.vm", templateRenderer));
        renderers.put(StatusBox.class, new DefaultTextRenderer("default", templatePath + "status.vm", templateRenderer));

        renderers.put(PIElement.class, new DefaultTextRenderer("default", templatePath + "pi.vm", templateRenderer));

        renderers.put(Bookmark.class, new DefaultTextRenderer("default", templatePath + "bookmark.vm", templateRenderer));

        //-- types that are altered for Text-Export ----------------------------------------------------------

        renderers.put(Page.class, new PageTextRenderer("default", templatePath + "page.vm", templateRenderer));
        renderers.put(Image.class, new ImageTextRenderer("default", templatePath + "image.vm", templateRenderer));
        renderers.put(InlineImage.class, new ImageTextRenderer("default", templatePath + "image-inline.vm", templateRenderer));
        renderers.put(AttachmentLink.class, new AttachmentLinkTextRenderer("default", templatePath + "link-attachment.vm", templateRenderer));

        //-- types that have no template-support ---------------------------------------------------------------

        renderers.put(PlainHtml.class, new AbstractTextRenderer() {
            @Override
            protected void writeStart(Element element, Writer writer, TextExportContext context) throws IOException {
                writer.write(((PlainHtml) element).getHtmlString());
            }

            @Override
            protected void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException {
                // nothing to do here
            }
        });

        return renderers;
    }

    /**
     * A null template or a null resource list yields an empty list. Entries whose conversion
     * returns null are left out, so the list holds only resolvable resources.
     */
    private List<StaticResource> convertStaticResourceList(JaxbTextTemplate template, @Nullable ContentEntityObject scopeEntity) {
        List<StaticResource> staticResources = new ArrayList<StaticResource>();
        if (template != null && template.getStaticResources() != null) {
            for (JaxbStaticResource jaxbStaticResource : template.getStaticResources()) {
                StaticResource staticResource = createStaticResource(template, jaxbStaticResource, scopeEntity);
                if (staticResource != null) {
                    staticResources.add(staticResource);
                }
            }
        }
        return staticResources;
    }

    /**
     * Returns null for a null entry or an entry without a resource. Otherwise it delegates using
     * the field's class loader helper and the template for log context.
     */
    private StaticResource createStaticResource(JaxbTextTemplate template, JaxbStaticResource jaxbStaticResource, @Nullable ContentEntityObject scopeEntity) {
        if (jaxbStaticResource != null && jaxbStaticResource.getResource() != null) {
            return createStaticResource(jaxbStaticResource.getResource().getType(),
                    jaxbStaticResource.getResource().getLocation(),
                    jaxbStaticResource.getTargetLocation(),
                    jaxbStaticResource.getParameters(),
                    classLoaderHelper,
                    scopeEntity,
                    template
            );
        }
        return null;
    }

    /**
     * Dispatches on the resource type name and returns null whenever no resource could be created.
     * A type that matches none of the three class names, including a null type, goes to the
     * download resource factory.
     */
    private StaticResource createStaticResource(String resourceType, String location, String targetLocation, Map<String, String> parameters,
            ClassLoaderHelper classLoaderHelper, @Nullable ContentEntityObject scopeEntity, @Nullable JaxbTextTemplate template) {

        Resource resource = null;

        if (TemplateRelativeResource.class.getName().equals(resourceType)) {
            // Template-relative resources are attachments of the scope entity, looked up by the
            // location as the attachment's name, so without an entity there is nothing to search.
            if (scopeEntity == null) {
                throw new IllegalArgumentException("Cannot create template relative resource if no scope entity is given.");
            }
            final Attachment attachment = attachmentManager.getAttachment(scopeEntity, location);
            if (attachment != null) {
                resource = new TemplateRelativeResource(attachment);
            } else {
                // A missing attachment is only logged. The method then returns null and the
                // resource is dropped rather than failing the whole template.
                logger.warn("Could not find attachment with name ''{}'' for resource with target location ''{}''.", location, targetLocation);
            }

        } else if (AttachmentResource.class.getName().equals(resourceType)) {
            // Attachment resources of this type are never turned into a resource. They are logged
            // and dropped, with "(GLOBAL)" or "(none)" shown when the scope entity or template is
            // absent.
            logger.warn("Found old attachment resource. Will be ignored. Must be re-uploaded. Space: {}; Template Name: {}; Location: {}.", scopeEntity != null ? scopeEntity.getDisplayTitle() : "(GLOBAL)", template != null ? template.getName() : "(none)", location);

        } else if (ClasspathResource.class.getName().equals(resourceType)) {
            resource = new ClasspathResource(location, classLoaderHelper);

        } else {
            try {
                // The lookup runs as the current thread's authenticated user. A missing resource
                // becomes IllegalArgumentException and a denied one becomes SecurityException,
                // both propagating to the caller.
                resource = confluenceDownloadResourceFactory.createResource(AuthenticatedUserThreadLocal.getUsername(), location);
            } catch (DownloadResourceNotFoundException e) {
                throw new IllegalArgumentException("Resource with location'" + location + "' is not found.", e);
            } catch (UnauthorizedDownloadResourceException e) {
                throw new SecurityException("Access to resource with location'" + location + "' is not allowed.", e);
            }
        }

        if (resource != null) {
            return new DefaultStaticResource(resource, targetLocation, parameters);
        } else {
            return null;
        }
    }

    /**
     * Merges in iteration order. Because addMissingResource skips taken target locations, entries
     * already in the list, and earlier entries from this iterable, always take precedence.
     */
    private void addMissingResources(List<StaticResource> targetList, Iterable<StaticResource> additionalResources) {
        for (StaticResource staticResource : additionalResources) {
            addMissingResource(targetList, staticResource);
        }
    }

    private void addMissingResource(List<StaticResource> targetList, StaticResource additionalResource) {
        // Linear scan over the list for each addition, so merging n resources into m costs about n
        // times m comparisons.
        if (!containsStaticResourceWithTargetLocation(targetList, additionalResource.getTargetLocation())) {
            targetList.add(additionalResource);
        }
    }

    private boolean containsStaticResourceWithTargetLocation(List<StaticResource> resources, String targetLocation) {
        for (StaticResource staticResource : resources) {
            // StringUtils.equals treats two null target locations as equal, so only the first
            // resource without a target location is kept.
            if (StringUtils.equals(staticResource.getTargetLocation(), targetLocation)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TextTemplate getTemplateStencil(String exporterKey) {
        // Unlike createPluginModuleTextTemplate, there is no fallback here: a failure to read the
        // default settings JSON propagates as RuntimeException.
        JaxbTextTemplate jaxbTextTemplate = getJaxbTextTemplate(classLoaderHelper, getDefaultJaxbTemplateJsonPath());

        List<StaticResource> staticResources = new ArrayList<StaticResource>();
        // addAll performs no target location deduplication, so a mandatory and a default resource
        // with the same target both stay in the stencil.
        staticResources.addAll(getMandatoryStaticResources());
        staticResources.addAll(getDefaultStaticResources());

        Map<String, PageLayout> pageLayouts = convertPageLayoutMap(jaxbTextTemplate.getPageLayouts());
        List<StaticPage> staticPages = convertStaticPageList(jaxbTextTemplate.getStaticPages());

        // The stencil takes its ID and name from the default JSON and has a null renderer map.
        return new StorableTextTemplate(jaxbTextTemplate.getId(), jaxbTextTemplate.getName(), null, pageLayouts, staticPages, staticResources,
                jaxbTextTemplate.getCss());
    }

    protected JaxbTextTemplate getJaxbTextTemplate(ClassLoaderHelper clHelper, String location) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Uses a new ObjectMapper on every call and passes the runtime subclass's class to the
            // helper when resolving the location.
            return mapper.readValue(clHelper.getResourceAsStream(location, getClass()), JaxbTextTemplate.class);
        } catch (JsonMappingException e) {
            // All three failure types are wrapped with the same message, even when the location is
            // not the default template.
            throw new RuntimeException("Could not read default template", e);
        } catch (JsonParseException e) {
            throw new RuntimeException("Could not read default template", e);
        } catch (IOException e) {
            throw new RuntimeException("Could not read default template", e);
        }
    }

    protected abstract String getDefaultJaxbTemplateJsonPath();

    protected void addResource(List<StaticResource> resources, String path) {
        // The target location equals the given relative path, and the source is that path under
        // the template prefix. For example, path "css/a.css" reads getTemplatePath() + "css/a.css"
        // and targets "css/a.css", with no parameters.
        resources.add(new DefaultStaticResource(new ClasspathResource(getTemplatePath() + path, classLoaderHelper), path, null));
    }

    protected void addRenderedResource(List<StaticResource> resources, String path, String targetLocation) {
        // Unlike addResource, the target location is chosen separately and the resource carries
        // the shared MAP_PARAM_NEEDS_RENDERING map as its parameters.
        resources.add(new DefaultStaticResource(new ClasspathResource(getTemplatePath() + path, classLoaderHelper), targetLocation,
                MAP_PARAM_NEEDS_RENDERING));
    }
}
