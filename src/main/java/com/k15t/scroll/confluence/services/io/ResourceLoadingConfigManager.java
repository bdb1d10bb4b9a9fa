package com.k15t.scroll.confluence.services.io;

import com.k15t.scroll.confluence.io.ResourceLoadingConfig;

/**
 * Reads and stores the resource loading configuration. getConfig may serve a cached value instead
 * of reading storage again.
 */
public interface ResourceLoadingConfigManager {

    /**
     * Returns the current cached configuration.
     *
     * @return The resource loading configuration
     */
    ResourceLoadingConfig getConfig();

    /**
     * Updates the resource loading configuration.
     *
     * @param config
     *            The configuration to set/update
     */
    void setConfig(ResourceLoadingConfig config);
}
