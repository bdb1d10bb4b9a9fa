/*
 * Builds the map of named objects that text-export templates use to fill placeholders for one
 * exported Confluence page. The constructor stores the processing context, page builder, source
 * and exporter, and field injection supplies the Confluence services. initialize must then run to
 * resolve the page revision and fill the map, which getContextItemsForReplacements returns. Most
 * entries are helper objects, autowired through the bean factory, that only do work when a
 * template calls them: include builds and renders another page, and Logo copies a logo into the
 * export work directory when converted to a string. ScrollVersionsInfo supplies version, variant
 * and language values, using empty objects when none are set.
 */
package com.k15t.scroll.text.exporter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.core.source.DelegatingSourceRenderer;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.confluence.integration.versions.Language;
import com.k15t.scroll.confluence.integration.versions.Variant;
import com.k15t.scroll.confluence.integration.versions.Version;
import com.k15t.scroll.confluence.integration.versions.impl.ScrollVersionsPageSelectionStrategy;
import com.k15t.scroll.confluence.plugins.pageselection.impl.FilterByLabelPageSelectionStrategy;
import com.k15t.scroll.confluence.services.exporter.impl.ConfluenceLogoHelper;
import com.k15t.scroll.confluence.services.exporter.impl.DelegatingPage;
import com.k15t.scroll.confluence.services.exporter.impl.ExportSpace;
import com.k15t.scroll.confluence.services.exporter.impl.ExportUser;
import com.k15t.scroll.confluence.services.exporter.impl.PageOverviewHelper;
import com.k15t.scroll.confluence.services.exporter.impl.PagePropertyContextItem;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.ExportContext;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;
import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.text.model.template.TextTemplate;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Usable only after initialize has run. Before that the context field is null, and
 * getContextItemsForReplacements returns null.
 */
public class ConfluenceContextAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceContextAdapter.class);

    /**
     * Default velocity context keys that start with this prefix are copied with the prefix
     * removed, so "exp-foo" becomes the template name "foo".
     */
    public static final String EXTENSION_PLACEHOLDER_PREFIX = "exp-";
    
    @Autowired
    private UserAccessor userAccessor;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private PageManager pageManager;
    
    @Autowired
    private TemplateRenderer templateRenderer;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @Autowired
    private PluginAccessor pluginAccessor;
    
    /**
     * Kept as the Confluence subtype because ScrollVersionsInfo takes that type. The constructor
     * checks the type, so the cast cannot fail.
     */
    private final ConfluenceScrollProcessingContext processingContext;

    private final PageBuilder pageBuilder;

    /**
     * Its id is parsed as a numeric Confluence page id in resolvePage. It is also passed to
     * DelegatingPage and PageOverviewHelper.
     */
    private final Source source;

    /**
     * initialize also casts this to ExportContext, so an exporter that does not implement it fails
     * there with a ClassCastException.
     */
    private final PersistableExporter persistableExporter;

    /**
     * Null until initialize runs. Afterwards this same mutable map is handed to callers.
     */
    private Map<String, Object> context;

    public ConfluenceContextAdapter(ScrollProcessingContext processingContext,
                                    PageBuilder pageBuilder,
                                    Source source,
                                    PersistableExporter persistableExporter) {
        // Throws IllegalArgumentException for any other context type, before any field is set.
        Validate.isInstanceOf(ConfluenceScrollProcessingContext.class, processingContext, "ConfluenceScrollProcessingContext required.");
        this.processingContext = (ConfluenceScrollProcessingContext) processingContext;
        this.pageBuilder = pageBuilder;
        this.source = source;
        this.persistableExporter = persistableExporter;
    }

    /**
     * Depends on the autowired fields, so it must run after injection. Entries are put in order,
     * and a later put with the same key replaces an earlier one.
     */
    @PostConstruct
    public void initialize() {
        boolean publishedOnly = processingContext.getExportScheme().isExportAdhocPublishedOnly();
        // The export scheme's published-only flag controls both which page revision is used and
        // the adhocState and isPublishedOnly entries.
        AbstractPage page = resolvePage(publishedOnly);
        // The space is read from the latest version because resolvePage may return an older
        // revision.
        Space space = page.getLatestVersion().getSpace();
        ExportContext exportContext = (ExportContext) persistableExporter;
        Template template = persistableExporter.getTemplate();

        context = new HashMap<String, Object>();
        addCompatibleVelocityContextItems();    // this has to be first so we can overwrite items with confluence-specific items
        context.put("page", createDelegatingPage(page));
        ExportSpace exportSpace = new ExportSpace(space);
        context.put("space", exportSpace);
        context.put("spaceDescription", exportSpace.getDescription());
        context.put("spaceLogo", createLogo(space.getKey(), exportContext));
        context.put("creator", getUser(page.getCreatorName()));
        // Copies the timestamp into a plain Date, and a missing date stays null.
        context.put("creationDate", page.getCreationDate() != null ? new Date(page.getCreationDate().getTime()) : null);
        context.put("lastModifier", getUser(page.getLastModifierName()));
        context.put("lastModificationDate", page.getLastModificationDate() != null ? new Date(page.getLastModificationDate().getTime()) : null);
        // The exporting user is read from the current thread's authentication, so it reflects
        // whoever runs initialize.
        context.put("exporter", getUser(AuthenticatedUserThreadLocal.getUsername()));
        context.put("exportDate", new Date());
        context.put("siteTitle", settingsManager.getGlobalSettings().getSiteTitle());
        // A null space key tells Logo to use the global logo instead of a space logo.
        context.put("globalLogo", createLogo(null, exportContext));
        context.put("baseUrl", settingsManager.getGlobalSettings().getBaseUrl());
        // One helper class serves two names. With $metadata.from("x") the property "metadata.x" is
        // read, while $contentProperty.from("x") reads "x" as given.
        context.put("metadata", createContentPropertyHelper(page, "metadata."));
        context.put("contentProperty", createContentPropertyHelper(page, ""));
        context.put("pageProperty", createPagePropertyContextItem(page));
        // The include helper captures this space's key, so getPage without a space key looks up
        // pages in the exported page's space.
        context.put("include", createIncludePageReplacement(space, exportContext, template));
        context.put("pageOverview", createPageOverviewHelper(source));
        context.put("scrollVersions", new ScrollVersionsInfo(processingContext));
        context.put("isPublishedOnly", publishedOnly);
        context.put("adhocState", getComalaWorkflowStatePlaceholder(publishedOnly));
        // Null when no label filter is in use. Templates should check for that.
        context.put("selectedLabels", getSelectedLabels(processingContext));
    }

	private AbstractPage resolvePage(boolean publishedOnly) {
        // Long.parseLong throws NumberFormatException if the source id is not numeric.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(source.getId()));
        // The page is swapped for the revision that ComalaWorkflowsUtil picks for publishedOnly
        // only when a compatible plugin version is present. Otherwise the current page is used.
        if (ComalaWorkflowsUtil.isCompatibleVersionInstalled(pluginAccessor)) {
        	page = ComalaWorkflowsUtil.resolveCorrectPageRevision(pageManager, templateRenderer, page, publishedOnly);
        }
	    
		return page;
	}

	private ComalaWorkflowStatePlaceholder getComalaWorkflowStatePlaceholder(boolean publishedOnly) {
		ComalaWorkflowStatePlaceholder comalaWorkflowStatePlaceholder = new ComalaWorkflowStatePlaceholder(source.getId(), publishedOnly);
        // autowireBean injects the @Autowired fields. initializeBean also applies the factory's
        // initialization callbacks and post-processors under the given bean name, which the
        // autowire-only factories below skip.
        beanFactory.autowireBean(comalaWorkflowStatePlaceholder);
        beanFactory.initializeBean(comalaWorkflowStatePlaceholder, "comalaWorkflowStatePlaceholder");
        return comalaWorkflowStatePlaceholder;
    }

	private DelegatingPage createDelegatingPage(AbstractPage page) {
		DelegatingPage delegatingPage = new DelegatingPage(page, source);
        beanFactory.autowireBean(delegatingPage);
        beanFactory.initializeBean(delegatingPage, "delegatingPage");
        return delegatingPage;
    }

    private PageOverviewHelper createPageOverviewHelper(Source source) {
        PageOverviewHelper pageOverviewHelper = new PageOverviewHelper(source);
        beanFactory.autowireBean(pageOverviewHelper);
        beanFactory.initializeBean(pageOverviewHelper, "pageOverviewHelper");
        return pageOverviewHelper;
    }

    private IncludePageReplacement createIncludePageReplacement(Space space, ExportContext exportContext, Template template) {
        IncludePageReplacement includePageReplacement = new IncludePageReplacement(
                exportContext,
                pageBuilder,
                template,
                processingContext,
                space.getKey());
        // Autowired only, without initializeBean, unlike the page, overview and workflow-state
        // helpers.
        beanFactory.autowireBean(includePageReplacement);
        return includePageReplacement;
    }

    private ContentPropertyHelper createContentPropertyHelper(AbstractPage page, String prefix) {
        ContentPropertyHelper contentPropertyHelper = new ContentPropertyHelper(page, prefix);
        beanFactory.autowireBean(contentPropertyHelper);
        return contentPropertyHelper;
    }

    private Logo createLogo(String spaceKey, ExportContext exportContext) {
        Logo logo = new Logo(spaceKey, exportContext);
        beanFactory.autowireBean(logo);
        return logo;
    }

    private PagePropertyContextItem createPagePropertyContextItem(AbstractPage page) {
        PagePropertyContextItem contextItem = new PagePropertyContextItem(page.getId());
        beanFactory.autowireBean(contextItem);
        beanFactory.initializeBean(contextItem, "pagePropertyContextItem");
        return contextItem;
    }
    
    /**
     * Tries to find and handle registered VelocityContextItems other than
     * the ones provided by Confluence itself.
     */
	private void addCompatibleVelocityContextItems() {
		
		// Items registered by other plugins also show up in this default context. That is why it
		// is scanned for both the prefix and the named helper.
		Map<String, Object> defaultContext = MacroUtils.defaultVelocityContext();
		
		for (Map.Entry<String, Object> entry : defaultContext.entrySet()) {
			// put all items with special prefix directly into the context
			if (StringUtils.startsWith(entry.getKey(), EXTENSION_PLACEHOLDER_PREFIX)) {
				String newKey = StringUtils.removeStart(entry.getKey(), EXTENSION_PLACEHOLDER_PREFIX);
				
				// This runs before the Confluence-specific entries are added, so a stripped key
				// such as "page" (from "exp-page") is later replaced.
				context.put(newKey, entry.getValue());
			}
		}
		
		// add items from specific providers
		
		// Comala Workflows: $workflowsHelper
		Object comalaWorkflowsPlaceholder = defaultContext.get("workflowsHelper");
		// Copied under its own key with no prefix stripping. If it is absent, templates that use
		// it get nothing, and only a debug line is logged.
		if (comalaWorkflowsPlaceholder != null) {
			context.put("workflowsHelper", comalaWorkflowsPlaceholder);
			logger.debug("Added 'workflowsHelper' placeholder to context.");
		} else {
			logger.debug("Could not detect Comala 'workflowsHelper' velocity context item. The placeholder will not be available.");
		}
		
	}

    public Map<String, Object> getContextItemsForReplacements() {
        return context;
    }

    private User getUser(String userName) {
        User user = userAccessor.getUserIfAvailable(userName);
        // A user name that does not resolve gives the anonymous ExportUser instead of null, so
        // templates can always call methods on creator, lastModifier and exporter.
        return user != null ? new ExportUser(user) : ExportUser.getAnonymousUser();
    }

    /**
     * Get selected label rules from the page selection strategy, or null if no label filter is used.
     */
    private String getSelectedLabels(ScrollProcessingContext scrollProcessingContext) {
    	
    	PageSelectionStrategy pss = scrollProcessingContext.getPageSelectionStrategy();
    	
    	// Scroll Versions wraps the actually selected strategy
    	if (pss instanceof ScrollVersionsPageSelectionStrategy) {
    		// Unwraps the strategy one level, so a label filter chosen inside the versions wrapper
    		// is still found.
    		pss = ((ScrollVersionsPageSelectionStrategy)pss).getSelectedPageSelectionStrategy();
    	}
    	
    	if (pss instanceof FilterByLabelPageSelectionStrategy) {
    		// Returns the filter's raw label rule string unchanged.
    		return ((FilterByLabelPageSelectionStrategy)pss).getLabelRules();
		} else {
			return null;
		}
    	
    }

    /**
     * Replacement for: ${metadata.xyz} placeholders.
     */
    public static class ContentPropertyHelper {

        /**
         * Same value that initialize passes for the "metadata" entry.
         */
        public static final String METADATA_PREFIX = "metadata.";

        private final AbstractPage page;
        private final String prefix;

        @Autowired
        private ContentPropertyManager contentPropertyManager;
        @Autowired
        private SpaceManager spaceManager;
        @Autowired
        private TransactionTemplate transactionTemplate;

        public ContentPropertyHelper(AbstractPage page, String prefix) {
            // The latest version is always stored, so properties come from the current page even
            // when an older revision was resolved for export.
            this.page = page.getLatestVersion();
            this.prefix = prefix;
        }

        public String from(final String metadataKey) {
            // Each lookup runs in its own transaction through TransactionTemplate. This lets
            // templates call it outside a surrounding transaction.
            return transactionTemplate.execute(new TransactionCallback<String>() {
                @Override
                public String doInTransaction() {
                    return from(page, metadataKey);
                }
            });
        }

        public String from(final ExportSpace exportSpace, final String metadataKey) {
            return transactionTemplate.execute(new TransactionCallback<String>() {
                @Override
                public String doInTransaction() {
                    // Looks up the space by key again, then reads the home page property. Only
                    // when that is null or empty does it fall back to the space description's
                    // property.
                    Space space = spaceManager.getSpace(exportSpace.getKey());
                    String metadataValue = from(space.getHomePage(), metadataKey);
                    if (StringUtils.isEmpty(metadataValue)) {
                        metadataValue = from(space.getDescription(), metadataKey);
                    }
                    return metadataValue;
                }
            });
        }

        private String from(ContentEntityObject ceo, String metadataKey) {
            // The stored prefix is prepended to the key, so "metadata." plus "owner" reads
            // "metadata.owner".
            return contentPropertyManager.getTextProperty(ceo, prefix + metadataKey);
        }
    }

    /**
     * Replacement for: ${include.getPage(...)} placeholders.
     */
    public static class IncludePageReplacement {

        @Autowired
        private SpaceManager spaceManager;
        @Autowired
        private PageManager pageManager;
        @Autowired
        private ContentPropertyManager contentPropertyManager;
        @Autowired
        private ScrollPermissionManager scrollPermissionManager;
        @Autowired
        private DelegatingSourceRenderer delegatingSourceRenderer;

        private final ExportContext exportContext;
        private final PageBuilder pageBuilder;
        private final Template template;
        private final ScrollProcessingContext processingContext;
        private final String currentSpaceKey;

        public IncludePageReplacement(ExportContext exportContext,
                                      PageBuilder pageBuilder,
                                      Template template,
                                      ScrollProcessingContext processingContext,
                                      String currentSpaceKey) {
            this.exportContext = exportContext;
            this.pageBuilder = pageBuilder;
            this.template = template;
            this.processingContext = processingContext;
            this.currentSpaceKey = currentSpaceKey;
        }

        /**
         * Searches the exported page's own space, through the empty-key branch below.
         */
        public String getPage(final String pageTitle) {
            return getPage(null, pageTitle);
        }

        public String getPage(final String spaceKey, final String pageTitle) {
            String cSpaceKey;
            // A null or empty space key means the current space. Any other key must name an
            // existing space, or a RuntimeException stops rendering.
            if (StringUtils.isEmpty(spaceKey)) {
                cSpaceKey = currentSpaceKey;
            } else {
                Space space = spaceManager.getSpace(spaceKey);
                if (space == null) {
                    throw new RuntimeException("Unkown spacekey: '" + spaceKey + "'");
                }
                cSpaceKey = spaceKey;
            }

            // A null or empty title also throws, before any page lookup.
            if (StringUtils.isEmpty(pageTitle)) {
                throw new RuntimeException("Unkown pageTitle: '" + pageTitle + "'");
            }

            // A title that is not found gives null, not an error message.
            AbstractPage cPage = pageManager.getPage(cSpaceKey, pageTitle);
            if (cPage != null) {

                // Permission is checked for the user on the current thread. A refusal returns an
                // HTML notice instead of throwing.
                if (scrollPermissionManager.hasExportPermissions(AuthenticatedUserThreadLocal.getUser(), cPage)) {

                    try {

                        StringWriter stringWriter = new StringWriter();

                        // The included page goes through the same stages as a normal export: a
                        // source with content properties, rendering with the builder config, then
                        // building into a Page model.
                        Source source = ConfluenceSource.createWithContentProperties(contentPropertyManager, cPage);
                        RenderedSource renderedSource = delegatingSourceRenderer.renderSource(source, processingContext.getBuilderConfig());
                        Page page = pageBuilder.build(processingContext, renderedSource, false);

                        renderReplacedElement(page, stringWriter, template, exportContext);

                        return stringWriter.toString();

                    } catch (BuilderException e) {
                        // Only BuilderException is turned into an inline HTML message, so the
                        // export can go on. Other exceptions propagate.
                        return "<p>Error building page '" + cPage + "' for replacement: " + e.getMessage() + "</p>";
                    }

                } else {
                    return "<p>Included page cannot be exported by current user.</p>";
                }

            } else {
                return null;
            }
        }

        /**
         * Depth-first walk. A Page contributes only its children, while any other element is
         * written as renderer start, then its children, then renderer end.
         */
        private void renderReplacedElement(Element element, StringWriter writer, Template template, ExportContext exportContext) {
            if (element instanceof Page) {
                for (Element child : element.getContent()) {
                    renderReplacedElement(child, writer, template, exportContext);
                }
            } else {
                // Works only when both the template and the export context are the text variants.
                // Otherwise every non-Page element throws IllegalArgumentException.
                if (template instanceof TextTemplate && exportContext instanceof TextExportContext) {
                    TextExportContext textExportContext = (TextExportContext) exportContext;
                    TextTemplate textTemplate = (TextTemplate) template;
                    TextRenderer renderer = null;
                    if (template != null) {
                        // The renderer is chosen by the element's runtime class.
                        renderer = textTemplate.getRenderer(element.getClass());
                    }
                    renderer.start(element, writer, textExportContext);
                    for (Element child : element.getContent()) {
                        renderReplacedElement(child, writer, template, textExportContext);
                    }
                    renderer.end(element, writer, textExportContext);
                } else {
                    throw new IllegalArgumentException("This kind of replacement is not yet available for Scroll Office");
                }
            }
        }

    }

    /**
     * Replacement for: ${scrollVersions...} placeholders.
     */
    public static class ScrollVersionsInfo {

        private final Version version;
        private final Variant variant;
        private final Language language;
        private final ScrollVersionsPageState state;

        /**
         * Each missing value is replaced by an object with empty strings, so
         * ${scrollVersions.version...} in a template does not run into null.
         */
        public ScrollVersionsInfo(ConfluenceScrollProcessingContext context) {
            if (context.getScrollVersionsVersion() != null) {
                version = context.getScrollVersionsVersion();
            } else {
                version = new Version("", "", "", null, false);
            }

            if (context.getScrollVersionsVariant() != null) {
                variant = context.getScrollVersionsVariant();
            } else {
                variant = new Variant("", "", "", false, false);
            }

            if (context.getScrollVersionsLanguage() != null) {
                language = context.getScrollVersionsLanguage();
            } else {
                language = new Language("", "", "", "", "");
            }

            // Both values come from the source tree properties. A missing key leaves the state's
            // key or name null.
            String stateKey = context.getSourceTree().getProperties().get("sv-workflow-state");
            String stateName = context.getSourceTree().getProperties().get("sv-workflow-state-name");
            state = new ScrollVersionsPageState(stateKey, stateName);
        }

        public Version getVersion() {
            return version;
        }

        public Variant getVariant() {
            return variant;
        }

        public Language getLanguage() {
            return language;
        }

        public ScrollVersionsPageState getState() {
            return state;
        }
    }

    /**
     * Immutable key and name pair for a versions workflow state, read through its two getters.
     */
    public static class ScrollVersionsPageState {

        private final String key;
        private final String name;

        public ScrollVersionsPageState(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Meant to be printed directly in a template, with toString doing the work. A null spaceKey
     * selects the global logo.
     */
    public static class Logo {

        private final String spaceKey;
        private final ExportContext exportContext;
        @Autowired
        private ConfluenceLogoHelper confluenceLogoHelper;

        public Logo(String spaceKey, ExportContext exportContext) {
            this.spaceKey = spaceKey;
            this.exportContext = exportContext;
        }

        @Override
        public String toString() {
            // The logo is prepared in the work directory each time toString is called, not once at
            // construction.
            File workDir = exportContext.getWorkDirectory();
            String logoUrl =
                    spaceKey != null
                            ? confluenceLogoHelper.prepareSpaceLogo(spaceKey, workDir)
                            : confluenceLogoHelper.prepareGlobalLogo(workDir);

            // A blank URL gives an empty string. Otherwise the result is an img tag with class
            // "space-logo" or "global-logo".
            if (StringUtils.isNotBlank(logoUrl)) {
                String className = spaceKey != null ? "space-logo" : "global-logo";
                return "<img class=\"" + className + "\" src=\"" + logoUrl + "\" />";
            } else {
                return "";
            }
        }
    }

}
