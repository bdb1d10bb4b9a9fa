// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceGroup.
package com.atlassian.confluence.spaces;

/** A named group of spaces. */
public class SpaceGroup {

    private final String name;

    public SpaceGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
