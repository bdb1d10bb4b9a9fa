// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.RequestCacheThreadLocal.
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

/** A cache map per thread that lives as long as one request. */
public class RequestCacheThreadLocal {

    private static final ThreadLocal<Map> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Map getRequestCache() {
        return CACHE.get();
    }

    public static void setRequestCache(Map cache) {
        CACHE.set(cache);
    }

    public static void clearRequestCache() {
        CACHE.remove();
    }
}
