// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginInformation.
package com.atlassian.plugin;

/** The plugin-info of a plugin descriptor. */
public class PluginInformation {

    private final String version;
    private final String vendorName;

    public PluginInformation(String version, String vendorName) {
        this.version = version;
        this.vendorName = vendorName;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorName() {
        return vendorName;
    }
}
