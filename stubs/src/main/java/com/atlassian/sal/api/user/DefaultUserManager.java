// Stand-in for the host's (SAL's) API: implementation of com.atlassian.sal.api.user.UserManager.
package com.atlassian.sal.api.user;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/** Answers from the host's current user and its users and permissions. */
public class DefaultUserManager implements UserManager {

    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;

    public DefaultUserManager(UserAccessor userAccessor, PermissionManager permissionManager) {
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    @Override
    public String getRemoteUsername() {
        return AuthenticatedUserThreadLocal.getUsername();
    }

    /**
     * True for an existing user who is a host administrator.
     */
    @Override
    public boolean isAdmin(String username) {
        User user = username != null ? userAccessor.getUser(username) : null;
        return user != null && permissionManager.isConfluenceAdministrator(user);
    }
}
