/*
 * Declares two permission checks on a user: whether they may export a given page, and whether they
 * may manage export schemes for a space.
 */
package com.k15t.scroll.confluence.services.permission;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public interface ScrollPermissionManager {

    boolean hasExportPermissions(User user, AbstractPage abstractPage);

    boolean canManageExportSchemes(User user, Space space);

}
