// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceType.
package com.atlassian.confluence.spaces;

/** Kind of a space; this host has global spaces only. */
public final class SpaceType {

    public static final SpaceType GLOBAL = new SpaceType("global");

    private final String name;

    private SpaceType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
