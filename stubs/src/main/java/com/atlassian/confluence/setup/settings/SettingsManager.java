// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.setup.settings.SettingsManager.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.spaces.SpaceDescription;

/** Gives global and space settings, and the global description that holds global attachments. */
public interface SettingsManager {

    Settings getGlobalSettings();

    SpaceSettings getSpaceSettings(String spaceKey);

    SpaceDescription getGlobalDescription();
}
