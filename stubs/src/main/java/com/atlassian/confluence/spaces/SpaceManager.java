// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceManager.
package com.atlassian.confluence.spaces;

import java.util.List;

/** Finds spaces and their logos. */
public interface SpaceManager {

    Space getSpace(String key);

    List<Space> getAllSpaces();

    SpaceLogo getLogoForSpace(String spaceKey);

    SpaceLogo getLogoForGlobalcontext();
}
