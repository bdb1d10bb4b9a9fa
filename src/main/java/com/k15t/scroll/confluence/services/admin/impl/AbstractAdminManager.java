/*
 * Base class for admin services that guards operations with Confluence permission checks.
 * assertAdminPermissions picks the check from the space key: a non-blank key needs an existing
 * space that the current user administers, while a blank or null key needs application-wide
 * administration. Both helper checks ask the permission manager about the user bound to the
 * current thread.
 */
package com.k15t.scroll.confluence.services.admin.impl;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract Admin Manager which provides authorization checks.
 */
public abstract class AbstractAdminManager {

    @Autowired
    protected SpaceManager spaceManager;

    @Autowired
    protected PermissionManager permissionManager;


    /**
     * Throws instead of returning a boolean, so callers can run it first and continue only if it
     * returns. Example: key "DOC" for a missing space fails with IllegalArgumentException before
     * any permission is read.
     */
    protected void assertAdminPermissions(String spaceKey) throws IllegalArgumentException, SecurityException {
        // A blank key such as " " or null makes the operation global rather than space-scoped.
        if (StringUtils.isNotBlank(spaceKey)) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null) {
                throw new IllegalArgumentException("Space with key '" + spaceKey + "' doesn't exist.");
            }
            if (!isCurrentUserSpaceAdmin(space)) {
                throw new SecurityException("User '" + AuthenticatedUserThreadLocal.getUsername()
                    + "' has no administration permissions in space with key '" + spaceKey + "'.");
            }
        } else {
            if (!isCurrentUserGlobalAdmin()) {
                throw new SecurityException("User '" + AuthenticatedUserThreadLocal.getUsername() + "' has no global administration permissions.");
            }
        }
    }


    protected boolean isCurrentUserSpaceAdmin(Space space) {
        return this.permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, space);
    }


    /**
     * TARGET_APPLICATION stands for the whole application, so this asks for global ADMINISTER
     * permission rather than permission in one space.
     */
    protected boolean isCurrentUserGlobalAdmin() {
        return this.permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

}
