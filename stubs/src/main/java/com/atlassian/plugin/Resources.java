// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.Resources.
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/** The resources declared by a plugin or module element. */
public class Resources implements Resourced {

    private final List<ResourceDescriptor> resourceDescriptors;

    public Resources(List<ResourceDescriptor> resourceDescriptors) {
        this.resourceDescriptors = Collections.unmodifiableList(new ArrayList<>(resourceDescriptors));
    }

    /**
     * Reads the {@code <resource>} children of the given element.
     */
    public static Resources fromXml(Element element) {
        List<ResourceDescriptor> resourceDescriptors = new ArrayList<>();
        for (Object child : element.elements("resource")) {
            // Resources with the same type and name are all kept here, unlike the plugin
            // framework, which rejects a duplicate with PluginParseException.
            resourceDescriptors.add(new ResourceDescriptor((Element) child));
        }
        return new Resources(resourceDescriptors);
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors() {
        return resourceDescriptors;
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors(String type) {
        List<ResourceDescriptor> result = new ArrayList<>();
        for (ResourceDescriptor resourceDescriptor : resourceDescriptors) {
            if (type.equals(resourceDescriptor.getType())) {
                result.add(resourceDescriptor);
            }
        }
        return result;
    }

    @Override
    public ResourceDescriptor getResourceDescriptor(String type, String name) {
        for (ResourceDescriptor resourceDescriptor : getResourceDescriptors(type)) {
            if (name.equals(resourceDescriptor.getName())) {
                return resourceDescriptor;
            }
        }
        return null;
    }
}
