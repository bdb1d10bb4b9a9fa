/*
 * Copies what a template reads from a space into final fields when constructed, so later getter
 * calls never touch the Space object again. The description is read in a version-dependent way,
 * and name, title and display title all return the same space name.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Template helper class for taking advantage of simple method access on (Confluence) objects behaves the same
 * as {@link ExportUser}.
 */
public class ExportSpace {

    private final String name;

    private final String key;

    private final String description;

    private final String urlPath;

    private final SpaceType spaceType;

    private final String homePageTitle;

    private final String homePageUrlPath;


    public ExportSpace(Space space) {
        this.name = space.getName();
        this.key = space.getKey();
        this.description = getSpaceDescription(space);
        this.urlPath = space.getUrlPath();
        this.spaceType = space.getSpaceType();

        // Without a home page both home page fields stay null.
        Page homePage = space.getHomePage();
        if (homePage != null) {
            this.homePageTitle = homePage.getTitle();
            this.homePageUrlPath = homePage.getUrlPath();
        } else {
            this.homePageTitle = null;
            this.homePageUrlPath = null;
        }
    }

    // on Confluence 3 the description is read via getContent using reflection
    @SuppressWarnings("deprecation")
    private String getSpaceDescription(Space space) {
        // Version strings beginning with '3' read the description through a reflective getContent
        // call; each reflection failure is rethrown as IllegalStateException with its cause.
        if (GeneralUtil.getVersionNumber().startsWith("3")) {
            try {
                SpaceDescription desc = space.getDescription();
                Class<?> clazz = desc.getClass();
                Method method = clazz.getMethod("getContent");
                return (String) method.invoke(desc);
            } catch (SecurityException e) {
                throw new IllegalStateException(e);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // All other versions take the body of the description directly.
            return space.getDescription().getBodyAsString();
        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getDisplayTitle() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public String getHomePageTitle() {
        return homePageTitle;
    }

    public String getHomePageUrlPath() {
        return homePageUrlPath;
    }

}
