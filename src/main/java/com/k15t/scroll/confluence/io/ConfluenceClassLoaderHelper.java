package com.k15t.scroll.confluence.io;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.util.ClassLoaderUtils;
import com.k15t.scroll.core.io.ClassLoaderHelper;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.stereotype.Component;

/**
 * {@code ClassLoaderHelper} that can load resources through Confluence Plugin
 * mechanisms.
 *
 */
@Component
public class ConfluenceClassLoaderHelper implements ClassLoaderHelper {

    private final Plugin plugin;

    /**
     * Creates a ConfluenceClassLoaderHelper for the given {@link Plugin}.
     *
     * @param plugin
     *            the Plugin for which resources should be loaded
     */
    public ConfluenceClassLoaderHelper(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates a ConfluenceClassLoaderHelper without a {@link Plugin}. Only
     * uses standard classloader.
     */
    public ConfluenceClassLoaderHelper() {
        plugin = null;
    }

    /**
     * @param moduleDescriptor descriptor
     */
    public ConfluenceClassLoaderHelper(ModuleDescriptor<?> moduleDescriptor) {
        // A null descriptor gives the same behaviour as the no-plugin constructor: only the
        // calling class's loader is used.
        this.plugin = moduleDescriptor != null ? moduleDescriptor.getPlugin() : null;
    }

    /* (non-Javadoc)
     * @see ClassLoaderHelper
     * #getResourceAsStream(java.lang.String, java.lang.Class)
     */
    @Override
    public InputStream getResourceAsStream(String name, Class<?> callingClass) throws IOException {
        InputStream in = null;

        // The plugin's own resources take priority. The calling class's loader is only asked when
        // there is no plugin or the plugin has no such resource.
        if (plugin != null) {
            in = plugin.getResourceAsStream(name);
        }

        if (in == null) {
            in = ClassLoaderUtils.getResourceAsStream(name, callingClass);
        }

        // This method never returns null; a resource found by neither loader becomes an
        // IOException.
        if (in == null) {
            throw new IOException("ConfluenceClassLoaderHelper loaded null-Stream for " + name);
        }

        return in;
    }

}
