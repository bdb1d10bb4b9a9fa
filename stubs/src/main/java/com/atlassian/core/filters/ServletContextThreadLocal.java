// Stand-in for the host's (Confluence's) API: com.atlassian.core.filters.ServletContextThreadLocal.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request of the current thread. */
public class ServletContextThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
