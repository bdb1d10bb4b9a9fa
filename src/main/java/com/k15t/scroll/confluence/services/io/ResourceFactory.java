package com.k15t.scroll.confluence.services.io;

import com.k15t.scroll.core.io.Resource;

import java.util.List;

/**
 * An abstract and simple resource factory that builds {@link Resource} instances by referring to a
 * specific href URI.
 *
 */
public interface ResourceFactory {

    /**
     * Creates a list of resources objects based on the provided href. If no resources can be identified to refer to
     * with the given href, an empty list must be returned.
     *
     * @param href
     *         The href to create the resources for
     * @return The list of resources or an empty list
     */
    List<Resource> createResources(String href);
}
