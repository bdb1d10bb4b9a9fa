// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginParseException.
package com.atlassian.plugin;

/** A plugin or module element cannot be read. */
public class PluginParseException extends PluginException {

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
