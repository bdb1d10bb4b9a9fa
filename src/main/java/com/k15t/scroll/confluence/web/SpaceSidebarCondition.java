/*
 * Shows a web item only when the space-IA sidebar plugin is enabled and the theme of the context's
 * space reports a sidebar. The theme check calls hasSpaceSideBar by reflection on the theme's
 * runtime class, and a theme without that public method counts as having no sidebar. A missing
 * space gives false before any theme is looked up.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.Method;

public class SpaceSidebarCondition extends BaseConfluenceCondition {

    private static final String SIDEBAR_PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-space-ia";

    private final PluginAccessor pluginAccessor;
    private final ThemeManager themeManager;


    public SpaceSidebarCondition(PluginAccessor pluginAccessor, ThemeManager themeManager) {
        this.pluginAccessor = pluginAccessor;
        this.themeManager = themeManager;
    }


    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        Space space = context.getSpace();
        // Evaluated even when the context has no space, because both values are computed before
        // they are combined.
        boolean pluginEnabled = pluginAccessor.isPluginEnabled(SIDEBAR_PLUGIN_KEY);
        boolean correctSpaceTheme = (space != null && hasSpaceSideBar(space));
        return (correctSpaceTheme && pluginEnabled);
    }

    // The theme API may lack hasSpaceSideBar(), so it is looked up reflectively.
    private boolean hasSpaceSideBar(Space space) {
        Theme theme = themeManager.getSpaceTheme(space.getKey());
        Method method = null;
        try {
            method = theme.getClass().getMethod("hasSpaceSideBar");
        } catch (SecurityException e) {
            // A security refusal is rethrown as an unchecked exception, while a missing method
            // just means no sidebar.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            return false;
        }
        if (method != null) {
            try {
                // If the method returned null, unboxing would throw a NullPointerException, which
                // is wrapped like any other invocation failure.
                return ((Boolean) method.invoke(theme)).booleanValue();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            return false;
        }
    }

}
