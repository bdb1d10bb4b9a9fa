/*
 * Stores the resource loading type and configured URL in SAL global plugin settings and caches the
 * resulting config as an attribute of the current HTTP request. initialize, run through
 * @PostConstruct, must come before getConfig or setConfig, because it creates the settings object
 * and builds the setting-key prefix and the cache key from the plugin key. getConfig tries the
 * request cache, then the stored settings, and returns a fixed default when no type is stored.
 * setConfig writes both settings and refreshes the request cache.
 */
package com.k15t.scroll.confluence.services.io.impl;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Uses Atlassians {@link PluginSettings} to manage the configuration.
 * The config is cached as an attribute of the current HTTP request.
 */
@Component
public class DefaultResourceLoadingConfigManager implements ResourceLoadingConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultResourceLoadingConfigManager.class);

    /**
     * Prefixed with the plugin key in initialize to form the actual request attribute name.
     */
    private static final String REQUEST_ATTR_CACHE_KEY = "resource-loading-config";

    private static final String KEY_TYPE = "resource-loading-type";
    private static final String KEY_CONFIGURED_URL = "resource-loading-configured-url";

    /**
     * A single shared instance returned whenever no type is stored.
     */
    private static final ResourceLoadingConfig DEFAULT_CONFIG = new ResourceLoadingConfig(
        ResourceLoadingConfig.Type.AUTO,
        "http://127.0.0.1:8090/confluence");

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private PluginSettingsFactory pluginSettingsFactory;

    private PluginSettings pluginSettings;
    private String keyPrefix;
    private String cacheKey;

    @PostConstruct
    public void initialize() {
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // With plugin key "k" the setting keys become "k:resource-loading-type" and
        // "k:resource-loading-configured-url".
        keyPrefix = scrollProductInfoProvider.getPluginKey() + ":";
        cacheKey = scrollProductInfoProvider.getPluginKey() + ":" + REQUEST_ATTR_CACHE_KEY;
    }

    @Override
    public ResourceLoadingConfig getConfig() {
        // Cache the config during one request
        ResourceLoadingConfig cachedConfig = getCachedConfig();
        if (cachedConfig != null) {
            logger.debug("Reusing cached resource loading config: {}", cachedConfig);
            return cachedConfig;
        }

        // Only the stored type decides whether a config exists; a stored URL without a type is
        // ignored.
        String typeStr = (String) pluginSettings.get(keyPrefix + KEY_TYPE);
        if (typeStr == null) {
            // The default is not put into the request cache, so each call reads the settings again
            // until a type is stored.
            return DEFAULT_CONFIG;
        }

        // setConfig stores getType().toString(), and valueOf must be able to read that text back.
        ResourceLoadingConfig.Type type = ResourceLoadingConfig.Type.valueOf(typeStr);
        // May be null when only the type has been stored.
        String configuredUrl = (String) pluginSettings.get(keyPrefix + KEY_CONFIGURED_URL);

        ResourceLoadingConfig config = new ResourceLoadingConfig(type, configuredUrl);
        logger.debug("Loaded resource loading config: {}", config);
        cacheConfig(config);
        return config;
    }

    private ResourceLoadingConfig getCachedConfig() {
        // When no request is bound to the current thread there is no cache, and every getConfig
        // call reads the plugin settings.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();

        if (request != null) {
            Object o = request.getAttribute(cacheKey);
            // The instanceof check treats a missing attribute and an object of another type alike
            // as "not cached".
            return o instanceof ResourceLoadingConfig ? (ResourceLoadingConfig) o : null;
        }

        return null;
    }

    @Override
    public void setConfig(ResourceLoadingConfig config) {
        // Both settings are written before caching, so later requests read the new values, while
        // the rest of this request gets the passed object back from the cache.
        pluginSettings.put(keyPrefix + KEY_TYPE, config.getType().toString());
        pluginSettings.put(keyPrefix + KEY_CONFIGURED_URL, config.getConfiguredUrl());

        cacheConfig(config);

        logger.debug("Updated resource loading config with new values: {}", config);
    }

    private void cacheConfig(ResourceLoadingConfig config) {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();

        if (request != null) {
            request.setAttribute(cacheKey, config);
        } else {
            logger.debug("Could not cache resource loading config because the current request is not available.");
        }
    }
}
