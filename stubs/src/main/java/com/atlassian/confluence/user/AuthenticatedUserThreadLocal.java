// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.user.AuthenticatedUserThreadLocal.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** The user the current thread works for; null when anonymous. */
public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    public static User get() {
        return USER.get();
    }

    public static User getUser() {
        return USER.get();
    }

    public static String getUsername() {
        User user = USER.get();
        return user != null ? user.getName() : null;
    }

    public static void setUser(User user) {
        USER.set(user);
    }
}
