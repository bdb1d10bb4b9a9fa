/*
 * Gathers diagnostic details about the Java runtime, the Confluence instance, its license, the
 * Scroll license and the installed plugins into one ordered map, and renders that map as text.
 * doDefault builds the map, and getInfo and getSystemInfoAsText only read it, so doDefault must
 * run before either of them. The manager fields are injected by Spring and exposed through
 * getters. The message field is held independently of the map.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.k15t.scroll.confluence.license.ScrollPluginLicenseManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SupportAction extends ConfluenceActionSupport {

    /**
     * Used only to log a failed server ID lookup.
     */
    private static final Logger logger = LoggerFactory.getLogger(SupportAction.class);

    /**
     * These five fields are injected by Spring by type and are never assigned in this class.
     */
    @Autowired
    private ConfluenceSidManager confluenceSidManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private ScrollPluginLicenseManager scrollPluginLicenseManager;
    @Autowired
    private PluginAccessor pluginAccessor;
    @Autowired
    private PluginMetadataManager pluginMetadataManager;

    private String message;
    /**
     * Stays null until doDefault runs. A LinkedHashMap keeps insertion order, so the text output
     * lists keys in the order of the put calls below.
     */
    private Map<String, Object> info;

    /**
     * Rebuilds the map from scratch on each call and returns the "success" result name. Exceptions
     * not caught below propagate to the caller and leave the map half filled.
     */
    public String doDefault() throws Exception {

        info = new LinkedHashMap<>();
        info.put("Java Version", System.getProperty("java.version"));
        // The OS name and version are joined by one space.
        info.put("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.put("File Encoding", System.getProperty("file.encoding"));
        info.put("Confluence Default Encoding", settingsManager.getGlobalSettings().getDefaultEncoding());
        info.put("Confluence Version", GeneralUtil.getVersionNumber());
        info.put("Confluence Build", GeneralUtil.getBuildNumber());

        // If the server ID cannot be read, the failure is logged and the key is left out, and
        // collection goes on.
        try {
            info.put("Server ID", confluenceSidManager.getSid());
        } catch (ConfigurationException e) {
            logger.error("Could not get server ID.", e);
        }

        // The Confluence license is looked up under the key "CONF" and supplies the license type
        // name, the user count and the permitted cluster nodes.
        License confLicense = LicenseManager.getInstance().getLicense("CONF");
        info.put("Confluence License Name", confLicense.getLicenseType().getNiceName());
        info.put("Confluence Licensed Users", confLicense.getUsers());
        info.put("Confluence Licensed Cluster Nodes", confLicense.getPermittedClusteredNodes());

        info.put("License Plugin Key", scrollPluginLicenseManager.getLicensedPluginKey());
        info.put("License Type", scrollPluginLicenseManager.getLicenseType());

        // The user count throws IllegalStateException when no Scroll license is installed. The key
        // is then kept, with placeholder text as its value.
        try {

            info.put("Licensed Users", scrollPluginLicenseManager.getLicensedUserCount());
        } catch (IllegalStateException e) {
            info.put("Licensed Users", "No license installed");
        }

        info.put("Scroll License Evaluation Expiry", scrollPluginLicenseManager.getEvaluationExpiry());

        // Unlike "Licensed Users", this key is left out entirely when the expiry throws, so
        // readers of the map must not expect it.
        try {
            info.put("Scroll License Maintenance Expiry", scrollPluginLicenseManager.getLicenseExpiry());
        } catch (IllegalStateException e) {
            // no license expiry available, the entry is left out
        }

        // The plugin collection is read once and walked twice. When it is null, both plugin
        // entries end up as a lone "\n".
        Collection<Plugin> plugins = pluginAccessor.getPlugins();
        // The leading newline makes the list start on its own line after "K15t Plugins: " in the
        // text output. Each entry is indented by two tabs and ends in a newline, for example
        // "\t\tName=A, Key=a.b, Version=1.0, Vendor=V, State=ENABLED, Type=User\n".
        StringBuilder k15tPluginsString = new StringBuilder("\n");

        if (plugins != null) {
            for (Plugin plugin : plugins) {
                String vendor = plugin.getPluginInformation().getVendorName();

                // containsIgnoreCase matches the literal in any letter case and returns false for
                // a null vendor, so plugins without a vendor are skipped here.
                if (StringUtils.containsIgnoreCase(vendor, "k15t")) {
                    k15tPluginsString.append("\t\t");
                    k15tPluginsString.append("Name=");
                    k15tPluginsString.append(plugin.getName());
                    k15tPluginsString.append(", ");

                    k15tPluginsString.append("Key=");
                    k15tPluginsString.append(plugin.getKey());
                    k15tPluginsString.append(", ");

                    k15tPluginsString.append("Version=");
                    k15tPluginsString.append(plugin.getPluginInformation().getVersion());
                    k15tPluginsString.append(", ");

                    k15tPluginsString.append("Vendor=");
                    k15tPluginsString.append(vendor);
                    k15tPluginsString.append(", ");

                    k15tPluginsString.append("State=");
                    k15tPluginsString.append(plugin.getPluginState().name());
                    k15tPluginsString.append(", ");

                    k15tPluginsString.append("Type=");
                    // "System" when the metadata manager reports the plugin as system-provided,
                    // otherwise "User".
                    k15tPluginsString.append(pluginMetadataManager.isSystemProvided(plugin) ? "System" : "User");
                    k15tPluginsString.append("\n");
                }
            }
        }

        info.put("K15t Plugins", k15tPluginsString.toString());

        // Uses the same line format as above, but with no vendor filter. A null vendor is appended
        // as the text "null".
        StringBuilder allPluginsString = new StringBuilder("\n");
        if (plugins != null) {
            for (Plugin plugin : plugins) {
                allPluginsString.append("\t\t");
                allPluginsString.append("Name=");
                allPluginsString.append(plugin.getName());
                allPluginsString.append(", ");

                allPluginsString.append("Key=");
                allPluginsString.append(plugin.getKey());
                allPluginsString.append(", ");

                allPluginsString.append("Version=");
                allPluginsString.append(plugin.getPluginInformation().getVersion());
                allPluginsString.append(", ");

                allPluginsString.append("Vendor=");
                allPluginsString.append(plugin.getPluginInformation().getVendorName());
                allPluginsString.append(", ");

                allPluginsString.append("State=");
                allPluginsString.append(plugin.getPluginState().name());
                allPluginsString.append(", ");

                allPluginsString.append("Type=");
                allPluginsString.append(pluginMetadataManager.isSystemProvided(plugin) ? "System" : "User");
                allPluginsString.append("\n");
            }
        }

        info.put("All Plugins", allPluginsString.toString());

        return "success";
    }

    /**
     * Emits one "key: value" line per map entry, in insertion order. String.valueOf prints null
     * values as "null". This throws if doDefault has not run, because the map is still null.
     */
    public String getSystemInfoAsText() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(String.valueOf(entry.getValue())).append("\n");
        }

        return sb.toString();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the field itself, not a copy, so callers see and can change the same map.
     */
    public Map<String, Object> getInfo() {
        return info;
    }

    /**
     * These getters expose the injected managers unchanged.
     */
    public ConfluenceSidManager getConfluenceSidManager() {
        return confluenceSidManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public ScrollPluginLicenseManager getScrollPluginLicenseManager() {
        return scrollPluginLicenseManager;
    }

    public PluginAccessor getPluginAccessor() {
        return pluginAccessor;
    }

    public PluginMetadataManager getPluginMetadataManager() {
        return pluginMetadataManager;
    }
}
