// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.DateFormatter.
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Formats dates with the global date format in a user's time zone. */
public class DateFormatter {

    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
    }

    public String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatSettingsManager.getDateFormat());
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
