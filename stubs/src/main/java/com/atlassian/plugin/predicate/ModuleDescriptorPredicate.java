// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.predicate.ModuleDescriptorPredicate.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;

/** Selects module descriptors. */
public interface ModuleDescriptorPredicate<T> {

    boolean matches(ModuleDescriptor<? extends T> moduleDescriptor);
}
