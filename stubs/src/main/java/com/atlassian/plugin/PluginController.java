// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginController.
package com.atlassian.plugin;

/** Changes the state of installed plugin modules. */
public interface PluginController {

    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
}
