// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.ConfluenceActionSupport.
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.opensymphony.xwork.ActionSupport;
import com.opensymphony.xwork.util.LocalizedTextUtil;

import java.util.Locale;
import java.util.MissingResourceException;

/** Base of the host's web actions; the host fills the managers through the setters. */
public class ConfluenceActionSupport extends ActionSupport {

    protected SettingsManager settingsManager;
    protected UserAccessor userAccessor;

    /** Text of the key from the default resource bundles, or the key itself when none has it. */
    public static String getTextStatic(String key) {
        try {
            return LocalizedTextUtil.findDefaultText(key, Locale.getDefault());
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
}
