package com.k15t.scroll.confluence.io;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.spring.container.ContainerManager;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfluencePluginResource is the implementation of the Resource interface for
 * sources included in plugins
 *
 */
public class ConfluencePluginResource implements Resource {

    private static final Logger logger = LoggerFactory.getLogger(ConfluencePluginResource.class);

    private String strategyPrefix = "resources";

    private String pluginKeyPlusModule;
    private String path;
    private String href;

    /**
     * @param href required location of resource
     */
    public ConfluencePluginResource(String href) {

        this.href = href;
        // href must contain "resources". Worked example:
        // ".../resources/com.example.plugin:mod/img/a.png" gives the key "com.example.plugin:mod"
        // and the name "img/a.png"; the +1 skips the slash.
        int indexOfStrategyPrefix = href.indexOf(this.strategyPrefix);
        String libraryAndResource = href.substring(indexOfStrategyPrefix + this.strategyPrefix.length() + 1);

        //first part --> plugin key plus module, second --> resource name
        String parts[] = libraryAndResource.split("/", 2);
        // The name must follow the key after a slash; otherwise parts has only one element and
        // parts[1] throws.
        this.pluginKeyPlusModule = parts[0];

        // The plugin key is the text before ":". Plugin-level "download" descriptors are searched
        // first.
        List<ResourceDescriptor> descriptors = getPluginAccessor().getPlugin(
            StringUtils.substringBefore(this.pluginKeyPlusModule, ":")).getResourceDescriptors("download");
        for (ResourceDescriptor rd : descriptors) {
            // Names must match exactly, and the first match wins. A location ending in "/" is
            // treated as a folder: "img/" with "icons/a.png" gives "img/a.png".
            if (StringUtils.isNotEmpty(rd.getName()) && (rd.getName().equals(parts[1]))) {
                // get path
                this.path = rd.getLocation();
                // Test if path ends with a '/'
                if (this.path.endsWith("/")) {
                    // if so the path should be handled as a relative path: Adding the file name
                    this.path = this.path + StringUtils.substringAfterLast(parts[1], "/");
                }
                break;
            }
        }
        // Find resource in other Module descriptors
        if (this.path == null) {
            // Fallback: every module's "download" descriptors are searched. The inner break leaves
            // only one module, so the null check stops the later modules.
            for (ModuleDescriptor moduleDescriptor : getPluginAccessor().getPlugin(
                StringUtils.substringBefore(this.pluginKeyPlusModule, ":")).getModuleDescriptors()) {
                // Get Resource descriptor list out of Module descriptor
                if (this.path == null) {
                for (ResourceDescriptor rd : moduleDescriptor.getResourceDescriptors("download")) {
                    if ((StringUtils.isNotEmpty(rd.getName())) && (rd.getName().equals(parts[1]))) {
                            // get path
                            this.path = rd.getLocation();
                            // Test if path ends with a '/'
                            if (this.path.endsWith("/")) {
                                // if so the path should be handled as a relative path: Adding the file name
                                this.path = this.path + StringUtils.substringAfterLast(parts[1], "/");
                            }
                        break;
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {
        // An unresolved path fails at read time, not at construction.
        if (StringUtils.isNotEmpty(this.path)) {
            // The plugin's class loader may still return null when nothing exists at that
            // location.
            return getPluginAccessor().getPlugin(StringUtils.substringBefore(this.pluginKeyPlusModule, ":")).getClassLoader()
                    .getResourceAsStream(this.path);
        }

        logger.warn("Problem resolving path of plugin resource with pluginKeyPlusModule named '" + this.pluginKeyPlusModule
            + "'");
        throw new IOException("Problem resolving path of plugin resource.");
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {
        return this.href;
    }

    /**
     * The accessor is looked up in the container on every call; it is never cached.
     */
    private PluginAccessor getPluginAccessor() {
        return (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
    }
}
