// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.FormatSettingsManager.
package com.atlassian.confluence.core;

/** Global date format setting (a SimpleDateFormat pattern). */
public interface FormatSettingsManager {

    String getDateFormat();
}
