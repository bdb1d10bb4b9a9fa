// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.actions.SpaceAware.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

/** An action that the host gives the space of the request (its "key" parameter). */
public interface SpaceAware {

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
