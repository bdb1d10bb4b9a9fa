// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.actions.AbstractSpaceAction.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

/** Base of the host's actions that work on a space. */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport {

    protected Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        Space current = getSpace();
        return current != null ? current.getKey() : null;
    }
}
