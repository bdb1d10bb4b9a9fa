// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.ModuleDescriptor.
package com.atlassian.plugin;

import java.util.Map;

import org.dom4j.Element;

/** Describes one module of a plugin, read from its element in the plugin descriptor. */
public interface ModuleDescriptor<T> extends Resourced {

    void init(Plugin plugin, Element element) throws PluginParseException;

    String getCompleteKey();

    String getKey();

    String getName();

    String getPluginKey();

    Plugin getPlugin();

    Map<String, String> getParams();

    Class<T> getModuleClass();

    T getModule();
}
