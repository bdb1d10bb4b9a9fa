// Stand-in for the host's (Confluence's) API: in-memory SpaceManager.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** Holds the spaces by key; no space has its own logo, so the logo lookups give null. */
public class InMemorySpaceManager implements SpaceManager {

    private final InMemoryAnyTypeDao store;
    private final Map<String, Space> spaces = new ConcurrentSkipListMap<>();

    public InMemorySpaceManager(InMemoryAnyTypeDao store) {
        this.store = store;
    }

    /** Adds the space and saves its description in the content store. */
    public void addSpace(Space space) {
        store.save(space.getDescription());
        spaces.put(space.getKey(), space);
    }

    @Override
    public Space getSpace(String key) {
        return key != null ? spaces.get(key) : null;
    }

    @Override
    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }

    @Override
    public SpaceLogo getLogoForSpace(String spaceKey) {
        return null;
    }

    @Override
    public SpaceLogo getLogoForGlobalcontext() {
        return null;
    }
}
