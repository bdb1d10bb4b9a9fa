// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.user.ConfluenceUserPreferences.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;

import java.util.TimeZone;

/** Preferences of a user: here the time zone, which is the server's. */
public class ConfluenceUserPreferences {

    private final TimeZone timeZone = TimeZone.getDefault();

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager) {
        return new DateFormatter(timeZone, formatSettingsManager);
    }
}
