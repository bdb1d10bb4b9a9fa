/*
 * Connects exports to the Comala Workflows plugin: it flags the current HTTP request with the
 * export scheme's published-only choice, checks the installed plugin version, and reads a page's
 * workflow state by rendering a Velocity expression through a TemplateRenderer.
 * getWorkflowStateForPage and resolveCorrectPageRevision both go through retrievePageStateProperty
 * and differ only in the property they request. resolveCorrectPageRevision then turns the returned
 * text into a page version and falls back to the given page whenever that fails.
 */
package com.k15t.scroll.confluence.integration.comalaworkflows;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.osgi.Version;
import com.atlassian.upm.osgi.impl.Versions;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComalaWorkflowsUtil {
    private static final Logger logger = LoggerFactory.getLogger(ComalaWorkflowsUtil.class);

    private static final String PLUGIN_KEY = "com.comalatech.workflow";

    /**
     * Without a current request nothing is set. The two attributes always take opposite values: a
     * published-only scheme sets skip-transform to false and hide-latest-version to true, and any
     * other scheme sets the reverse.
     */
    public static void setupComalaWorkflowsContext(ExportScheme exportScheme) {
        HttpServletRequest request = new StaticHttpContext().getRequest();
        if (request != null) {
            request.setAttribute("com.comala.workflows:skip-transform-to-published", !exportScheme.isExportAdhocPublishedOnly());
            request.setAttribute("com.comala.workflows:hide-latest-version", exportScheme.isExportAdhocPublishedOnly());
        }
    }

    /**
     * Checks that Comala Workflows is enabled in at least version 4.7.99.
     */
    public static boolean isCompatibleVersionInstalled(PluginAccessor pluginAccessor) {
        // A plugin that is absent or disabled yields null here, which counts as incompatible.
        Plugin comalaWorkflowsPlugin = pluginAccessor.getEnabledPlugin(PLUGIN_KEY);
        if (comalaWorkflowsPlugin != null) {
            Version compatible = Versions.fromString("4.7.99");
            Version installed = Versions.fromPlugin(comalaWorkflowsPlugin);
            // A zero or negative comparison means the installed version is at least 4.7.99: 4.8.0
            // gives true, 4.7.0 gives false.
            return compatible.compareTo(installed) <= 0;
        } else {
            return false;
        }
    }

    /**
     * Returns the state's Name as rendered text; because the template uses Velocity's quiet
     * reference, a missing state renders as an empty string instead of the template text.
     */
    public static String getWorkflowStateForPage(TemplateRenderer templateRenderer, String pageId, boolean publishedOnly) {
        return retrievePageStateProperty(templateRenderer, pageId, publishedOnly, "Name");
    }

    /**
     * Tries to resolve a specific revision for the given page using comalas API.
     * If that fails, it returns the page as is (with the latest revision).
     */
    public static AbstractPage resolveCorrectPageRevision(PageManager pageManager, TemplateRenderer templateRenderer, AbstractPage currentPage, boolean publishedOnly) {
        String resolvedRevision = retrievePageStateProperty(templateRenderer, currentPage.getIdAsString(), publishedOnly, "ContentVersion");
        // Blank text means no version came back, so the latest revision is kept.
        if (StringUtils.isNotBlank(resolvedRevision)) {
            try {
                // Rendered text such as 12 selects version 12 of the page; non-numeric text ends
                // in the catch below and also returns the current page.
                int revision = Integer.parseInt(resolvedRevision);
                AbstractPage page = pageManager.getPageByVersion(currentPage, revision);
                // When no page exists for that version number, the current page is used as well.
                if(page == null){
                    return currentPage;
                } else {
                    logger.debug("Resolved page revision: " + page);
                    return page;
                }
            } catch (NumberFormatException e) {
                logger.warn("Could not resolve correct revision for page with ID " + currentPage.getId() + ", isPublishedOnly = " + publishedOnly);
                return currentPage;
            }
        } else {
            logger.debug("Could not resolve a revision by Comala Workflows state, proceeding with: " + currentPage);
            return currentPage;
        }
    }

    // Reads the given property of the page's workflow state through a rendered Velocity template.
    private static String retrievePageStateProperty(TemplateRenderer templateRenderer, String pageId, boolean publishedOnly, String property) {
        // Only the property name is checked; pageId is put into the context as given.
        Validate.notNull(property, "Must specify page state property name.");

        // The property name is concatenated into the template text, while the page ID and
        // published flag go in as context variables; for Name the template reads
        // $!{workflowsHelper.stateForPage($pageId, $isPublishedOnly).Name}.
        String template = "$!{workflowsHelper.stateForPage($pageId, $isPublishedOnly)." + property + "}";
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("pageId", pageId);
        velocityContext.put("isPublishedOnly", publishedOnly);

        return templateRenderer.render(template, velocityContext);
    }
}
