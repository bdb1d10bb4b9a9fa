package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceReplacementHelper {

    @Autowired
    private UserAccessor userAccessor;

    @Autowired
    private FormatSettingsManager formatSettingsManager;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private TemplateRenderer templateRenderer;

    /**
     * @param date The Date to format
     * @return The given date formatted based on the current user's preferences, or the global date format if no
     * user is logged in
     */
    public String getDefaultFormattedDate(Date date) {
        User user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
                ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
                DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager);
                return dateFormatter.format(date);
        } else {
            // A new SimpleDateFormat is built per call because instances of that class must not be
            // shared across threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatSettingsManager.getDateFormat());
            return simpleDateFormat.format(date);
        }
    }

    /**
     * Resolves the root page that is exported.
     *
     * @param context the replacement context
     * @return the root page, resolved to the matching revision via Comala Workflows if a compatible version is installed
     */
    public AbstractPage resolveRootPage(ReplacementContext context) {
        ConfluenceScrollProcessingContext processingContext = (ConfluenceScrollProcessingContext) context.getScrollProcessingContext();
        String pageId = processingContext.getSourceTree().getId();
        // The source tree id must be a numeric page id, or parseLong throws NumberFormatException.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageId));
        // Without a compatible Comala Workflows installation, the page is returned as stored and
        // the export scheme is not consulted.
        if (ComalaWorkflowsUtil.isCompatibleVersionInstalled(this.pluginAccessor)) {
            // The export scheme's published-only flag decides which revision the workflow lookup
            // selects.
            boolean publishedOnly = processingContext.getExportScheme().isExportAdhocPublishedOnly();
            page = ComalaWorkflowsUtil.resolveCorrectPageRevision(this.pageManager, this.templateRenderer, page, publishedOnly);
        }
        return page;
    }

}
