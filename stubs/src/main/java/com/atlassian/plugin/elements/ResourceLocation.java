// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.elements.ResourceLocation.
package com.atlassian.plugin.elements;

/** Where a web resource being served was declared (its location and name). */
public class ResourceLocation {

    private final String location;
    private final String name;

    public ResourceLocation(String location, String name) {
        this.location = location;
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}
