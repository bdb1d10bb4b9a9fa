// Stand-in for the host's (Confluence's) API: com.atlassian.user.User.
package com.atlassian.user;

/** A user of the host. */
public interface User extends Entity {

    String getFullName();

    String getEmail();
}
