// Stand-in for the host's (Confluence's) API: com.atlassian.user.Entity.
package com.atlassian.user;

/** Something with a name in the user store. */
public interface Entity {

    String getName();
}
