// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

/** What a web item is shown for: page, space and user. */
public interface WebInterfaceContext {

    AbstractPage getPage();

    Space getSpace();

    User getUser();
}
