// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginException.
package com.atlassian.plugin;

/** A plugin or one of its modules cannot be found or used. */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
