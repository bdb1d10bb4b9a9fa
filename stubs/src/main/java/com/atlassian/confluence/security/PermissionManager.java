// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.security.PermissionManager.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

/** Answers whether a user has a permission on a space, a page or the whole application. */
public interface PermissionManager {

    Object TARGET_APPLICATION = new Object();

    boolean hasPermission(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);
}
