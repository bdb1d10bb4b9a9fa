// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.logging.LoggingContext.
package com.atlassian.confluence.util.logging;

import org.slf4j.MDC;

/** Values shown with the log lines of the current thread (the slf4j MDC). */
public class LoggingContext {

    public static void put(String key, Object value) {
        MDC.put(key, String.valueOf(value));
    }

    public static void remove(String... keys) {
        for (String key : keys) {
            MDC.remove(key);
        }
    }

    public static void setUrl(String url) {
        put("url", url);
    }

    public static void setUserName(String userName) {
        put("userName", userName);
    }

    public static void setReferer(String referer) {
        put("referer", referer);
    }

    public static void clear() {
        MDC.clear();
    }
}
