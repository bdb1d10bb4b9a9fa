// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.user.UserManager.
package com.atlassian.sal.api.user;

/** Answers questions about the current and other users. */
public interface UserManager {

    String getRemoteUsername();

    boolean isAdmin(String username);
}
