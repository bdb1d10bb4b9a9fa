// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.languages.LocaleManager.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

/** Gives the locale of a user. */
public interface LocaleManager {

    Locale getLocale(User user);
}
