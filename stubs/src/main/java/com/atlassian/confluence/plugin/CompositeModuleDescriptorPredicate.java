// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.plugin.CompositeModuleDescriptorPredicate.
package com.atlassian.confluence.plugin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.predicate.ModuleDescriptorPredicate;

/** Matches a module descriptor that all of its predicates match. */
public class CompositeModuleDescriptorPredicate<T> implements ModuleDescriptorPredicate<T> {

    private final ModuleDescriptorPredicate<T>[] predicates;

    @SafeVarargs
    public CompositeModuleDescriptorPredicate(ModuleDescriptorPredicate<T>... predicates) {
        this.predicates = predicates;
    }

    @Override
    public boolean matches(ModuleDescriptor<? extends T> moduleDescriptor) {
        for (ModuleDescriptorPredicate<T> predicate : predicates) {
            if (!predicate.matches(moduleDescriptor)) {
                return false;
            }
        }
        return true;
    }
}
