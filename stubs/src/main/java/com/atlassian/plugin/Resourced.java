// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.Resourced.
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.List;

/** Something that declares resources; not generic, so raw module descriptors still give typed lists. */
public interface Resourced {

    List<ResourceDescriptor> getResourceDescriptors();

    List<ResourceDescriptor> getResourceDescriptors(String type);

    ResourceDescriptor getResourceDescriptor(String type, String name);
}
