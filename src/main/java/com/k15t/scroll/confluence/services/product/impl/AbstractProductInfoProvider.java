/*
 * Reads a Scroll plugin's identity and layout from its OSGi bundle manifest once, during bean
 * initialisation, and serves the values through getters. initialize must have run before any
 * getter is used; until then they return null. Every header it reads is required: a missing or
 * blank one throws IllegalStateException out of initialize, so the bean fails to start. Subclasses
 * pass their plugin key to the constructor and supply the remaining interface methods.
 */
package com.k15t.scroll.confluence.services.product.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.impl.AbstractDelegatingPlugin;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osgi.framework.Bundle;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Provides the product values (see the {@link ScrollProductInfoProvider}
 * interface for a full list). This class provides an abstract implementation
 * which gets those values from the plugin bundle's manifest headers, subclasses
 * only need to know their plugin key and provide the template and exporter classes.
 * </p>
 */
public abstract class AbstractProductInfoProvider implements ScrollProductInfoProvider {

    @Autowired
    private PluginAccessor pluginAccessor;

    private String pluginVersion;
    private String pluginName;
    private String pluginWebsite;
    private DateTime buildDate;

    private String pluginKey;
    private String shortPluginKey;

    private String basePath;
    private String basePackage;
    private String i18nPrefix;

    private List<String> postProcessors;


    public AbstractProductInfoProvider(String pluginKey) {
        this.pluginKey = pluginKey;
    }


    @PostConstruct
    public void initialize() {
        Plugin plugin = pluginAccessor.getPlugin(this.pluginKey);
        // A delegating wrapper is unwrapped so the following cast reaches the underlying plugin.
        if (plugin instanceof AbstractDelegatingPlugin) {
            plugin = ((AbstractDelegatingPlugin) plugin).getDelegate();
        }
        // After unwrapping, the plugin must be an OsgiPlugin; any other type makes this cast throw
        // ClassCastException.
        Bundle bundle = ((OsgiPlugin) plugin).getBundle();
        if (bundle == null) {
            throw new IllegalStateException(
                "Could not get the plugin bundle for key '" + this.pluginKey + "'.");
        }

        String pluginKeyFromManifest = getBundleHeader(bundle, "Scroll-Plugin-Key",
            "Manifest: Plugin key is empty.");
        // The manifest key must equal the constructor key exactly and with matching case.
        if (!StringUtils.equals(pluginKeyFromManifest, this.pluginKey)) {
            throw new IllegalStateException(
                "Plugin key from manifest doesn't match internal plugin key.");
        }

        this.pluginVersion = getBundleHeader(bundle, "Scroll-Plugin-Version",
            "Manifest: Plugin version is empty.");
        this.pluginName = getBundleHeader(bundle, "Scroll-Plugin-Name",
            "Manifest: Plugin name is empty.");
        this.pluginWebsite = getBundleHeader(bundle, "Scroll-Plugin-Website",
            "Manifest: Plugin website is empty.");

        this.shortPluginKey = getBundleHeader(bundle, "Scroll-Plugin-ShortKey",
            "Manifest: Short plugin key is empty.");

        this.basePath = getBundleHeader(bundle, "Scroll-Plugin-BasePath",
            "Manifest: Base path is empty.");
        this.basePackage = getBundleHeader(bundle, "Scroll-Plugin-BasePackage",
            "Manifest: Base package is empty.");
        // A dot is appended, e.g. a header of "com.example" gives "com.example.", so callers can
        // append an i18n key directly.
        this.i18nPrefix = getBundleHeader(bundle, "Scroll-Plugin-I18nPrefix",
            "Manifest: I18n prefix is empty.") + ".";

        String buildDate = getBundleHeader(bundle, "Atlassian-Build-Date",
            "Manifest: Build date is empty.");
        try {
            // The pattern expects a date, a 'T', a time and a numeric offset such as +0100;
            // withOffsetParsed keeps that offset in the resulting DateTime instead of converting
            // to the default zone.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                .withOffsetParsed();
            this.buildDate = formatter.parseDateTime(buildDate);
        } catch (Exception e) {
            // Any parse failure is rethrown as IllegalStateException carrying the parser's
            // message.
            throw new IllegalStateException("Could not parse plugin build date: " + e.getMessage());
        }

        // Both keys derive from the plugin key, e.g. key "p" gives "p:whitespace" and
        // "p:linebreaks"; the list is immutable, so callers of getDefaultPostProcessorKeys cannot
        // change it.
        this.postProcessors = ImmutableList.of(
            this.pluginKey + ":whitespace",
            this.pluginKey + ":linebreaks");
    }

    /**
     * The header value is turned into a string; null, empty or whitespace-only values throw with
     * the caller's message.
     */
    private String getBundleHeader(Bundle bundle, String headerName, String validationErrorMessage) {
        Object o = bundle.getHeaders().get(headerName);
        String value = o != null ? o.toString() : null;
        if (StringUtils.isNotBlank(value)) {
            return value;
        } else {
            throw new IllegalStateException(validationErrorMessage);
        }
    }


    @Override
    public String getDefaultVelocityTemplatePath() {
        // E.g. a base path of "/x" gives "/x/web/templates".
        return this.basePath + "/web/templates";
    }


    @Override
    public String getPluginKey() {
        return this.pluginKey;
    }

    @Override
    public String getShortPluginKey() {
        return this.shortPluginKey;
    }

    @Override
    public String getPluginName() {
        return this.pluginName;
    }

    @Override
    public DateTime getBuildDate() {
        return this.buildDate;
    }

    @Override
    public String getPluginVersion() {
        return this.pluginVersion;
    }

    @Override
    public String getPluginWebsite() {
        return this.pluginWebsite;
    }

    @Override
    public String getI18nKeyPrefix() {
        return this.i18nPrefix;
    }

    @Override
    public String getBasePackage() {
        return this.basePackage;
    }

    @Override
    public String getBasePath() {
        return this.basePath;
    }


    @Override
    public Collection<String> getDefaultPostProcessorKeys() {
        return this.postProcessors;
    }

}
