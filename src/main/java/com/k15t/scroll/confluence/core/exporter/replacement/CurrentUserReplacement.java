/*
 * Reports the user authenticated on the current thread; with nobody logged in the base class
 * outputs "anonymous".
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;

public class CurrentUserReplacement extends AbstractUserReplacement {

    @Override
    protected User getUser(ReplacementContext context) {
        return AuthenticatedUserThreadLocal.getUser();
    }

}
