// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.web.descriptors.WeightedDescriptorComparator.
package com.atlassian.plugin.web.descriptors;

import java.util.Comparator;

/** Orders weighted descriptors by ascending weight. */
public class WeightedDescriptorComparator implements Comparator<WeightedDescriptor> {

    @Override
    public int compare(WeightedDescriptor first, WeightedDescriptor second) {
        return Integer.compare(first.getWeight(), second.getWeight());
    }
}
