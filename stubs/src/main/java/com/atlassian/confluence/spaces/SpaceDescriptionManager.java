// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceDescriptionManager.
package com.atlassian.confluence.spaces;

/** Finds space descriptions by id. */
public interface SpaceDescriptionManager {

    SpaceDescription getById(long id);
}
