// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.security.Permission.
package com.atlassian.confluence.security;

/** A kind of access to a target. */
public final class Permission {

    public static final Permission VIEW = new Permission("view");
    public static final Permission ADMINISTER = new Permission("administer");

    private final String name;

    private Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
