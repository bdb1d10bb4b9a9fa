// Stand-in for the host's (Confluence's) API: in-memory SettingsManager.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;
import com.atlassian.confluence.spaces.SpaceDescription;

/** Holds the global settings; the global description is saved in the content store. */
public class InMemorySettingsManager implements SettingsManager {

    private final Settings settings = new Settings();
    private final SpaceDescription globalDescription;

    public InMemorySettingsManager(InMemoryAnyTypeDao store) {
        this.globalDescription = store.save(new SpaceDescription());
    }

    @Override
    public Settings getGlobalSettings() {
        return settings;
    }

    @Override
    public SpaceSettings getSpaceSettings(String spaceKey) {
        return new SpaceSettings();
    }

    @Override
    public SpaceDescription getGlobalDescription() {
        return globalDescription;
    }
}
