// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.web.context.StaticHttpContext.
package com.atlassian.confluence.web.context;

import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request of the current thread; null outside a request. */
public class StaticHttpContext {

    public HttpServletRequest getRequest() {
        return ServletContextThreadLocal.getRequest();
    }
}
