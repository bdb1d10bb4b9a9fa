// Stand-in for the host's (Confluence's) API: in-memory PermissionManager.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/** Administrators may do everything, other users only view, anonymous users nothing. */
public class InMemoryPermissionManager implements PermissionManager {

    private final UserAccessor userAccessor;

    public InMemoryPermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        return user != null && userAccessor.getUser(user.getName()) != null
                && (permission == Permission.VIEW || isConfluenceAdministrator(user));
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return user != null && userAccessor.isSuperUser(user);
    }
}
