/*
 * Answers the Scroll permission questions by delegating to Confluence's PermissionManager.
 * Exporting a page needs view permission on it, and managing export schemes needs administer
 * permission on the space. When no space is given, managing export schemes instead needs
 * Confluence administrator rights.
 */
package com.k15t.scroll.confluence.services.permission.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultScrollPermissionManager implements ScrollPermissionManager {

    @Autowired
    private PermissionManager permissionManager;


    @Override
    public boolean hasExportPermissions(User user, AbstractPage abstractPage) {
        // A null page yields false without consulting the permission manager.
        return abstractPage != null && permissionManager.hasPermission(user, Permission.VIEW, abstractPage);
    }

    @Override
    public boolean canManageExportSchemes(User user, Space space) {
        if (space != null) {
            return permissionManager.hasPermission(user, Permission.ADMINISTER, space);
        } else {
            // A null space is treated as the global scope, so only Confluence administrators pass.
            return permissionManager.isConfluenceAdministrator(user);
        }
    }

}
