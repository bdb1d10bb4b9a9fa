// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.Space.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

/** A space with its key, name, description and home page. */
public class Space {

    private final String key;
    private String name;
    private final SpaceDescription description = new SpaceDescription();
    private Page homePage;
    private SpaceGroup spaceGroup;

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SpaceDescription getDescription() {
        return description;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }

    public SpaceGroup getSpaceGroup() {
        return spaceGroup;
    }

    public void setSpaceGroup(SpaceGroup spaceGroup) {
        this.spaceGroup = spaceGroup;
    }

    /**
     * Always GLOBAL in this stub, unlike Confluence, where a personal space gives PERSONAL.
     */
    public SpaceType getSpaceType() {
        return SpaceType.GLOBAL;
    }

    public String getUrlPath() {
        return "/display/" + key;
    }
}
