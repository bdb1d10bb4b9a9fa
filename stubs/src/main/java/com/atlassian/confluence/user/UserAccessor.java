// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.user.UserAccessor.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Finds users and tells administrators apart. */
public interface UserAccessor {

    User getUser(String name);

    User getUserIfAvailable(String name);

    boolean isSuperUser(User user);

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
