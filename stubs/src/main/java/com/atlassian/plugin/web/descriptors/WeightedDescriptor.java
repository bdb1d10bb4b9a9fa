// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.web.descriptors.WeightedDescriptor.
package com.atlassian.plugin.web.descriptors;

/** A module descriptor with a weight; lighter ones come first. */
public interface WeightedDescriptor {

    int getWeight();
}
