/*
 * Marks the scoped action as space-aware and declares that it needs both a space and view
 * permission on that space.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.spaces.actions.SpaceAware;

public abstract class AbstractSpacedScopedI18nAction extends AbstractScopedI18nAction implements SpaceAware {

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

}
