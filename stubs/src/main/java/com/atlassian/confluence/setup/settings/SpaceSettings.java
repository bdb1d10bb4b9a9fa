// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.setup.settings.SpaceSettings.
package com.atlassian.confluence.setup.settings;

/** Settings of one space. */
public class SpaceSettings {

    public boolean isDisableLogo() {
        return false;
    }
}
