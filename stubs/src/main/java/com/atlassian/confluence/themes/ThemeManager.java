// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.themes.ThemeManager.
package com.atlassian.confluence.themes;

/** Gives the theme a space uses. */
public interface ThemeManager {

    Theme getSpaceTheme(String spaceKey);
}
