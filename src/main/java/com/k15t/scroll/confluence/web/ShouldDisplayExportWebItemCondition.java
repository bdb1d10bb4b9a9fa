/*
 * Shows the export web item only when the context holds a page and ScrollPermissionManager grants
 * the current user export permission on it; with no page, it logs at debug level and hides the
 * item.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ShouldDisplayExportWebItemCondition extends BaseConfluenceCondition {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired private ScrollPermissionManager scrollPermissionManager;


    @Override
    protected boolean shouldDisplay(WebInterfaceContext ctx) {

        AbstractPage page = ctx.getPage();
        if (page != null) {
            return scrollPermissionManager.hasExportPermissions(ctx.getUser(), page);
        } else {
            logger.debug("shouldDisplay() has been invoked without a page context, returning false.");
            return false;
        }
    }
}
