// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.util.ClassLoaderUtils.
package com.atlassian.plugin.util;

import java.io.InputStream;

/** Finds resources through the thread's, this class's and the calling class's class loaders. */
public class ClassLoaderUtils {

    /**
     * Returns the first stream found (a leading slash is ignored), or null.
     */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        ClassLoader[] classLoaders = {
                Thread.currentThread().getContextClassLoader(), ClassLoaderUtils.class.getClassLoader(), callingClass.getClassLoader()};
        for (ClassLoader classLoader : classLoaders) {
            InputStream in = classLoader != null ? classLoader.getResourceAsStream(name) : null;
            if (in != null) {
                return in;
            }
        }
        return null;
    }
}
