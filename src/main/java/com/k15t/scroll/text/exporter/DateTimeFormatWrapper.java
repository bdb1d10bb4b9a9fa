package com.k15t.scroll.text.exporter;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Wrapper for {@link DateTimeFormat} to allow format based
 * on the given {@link Locale}.
 * <p>
 * In Confluence the context {@link Locale} is computed based on
 * the current authenticated user.
 * <p>
 * If you want to have a format based on a specific {@link Locale}
 * then you may use the language methods; the given language is
 * lower-cased and converted with {@link LocaleUtils#toLocale(String)}.
 */
public class DateTimeFormatWrapper {

    /**
     * The locale is fixed at construction from the user authenticated on that thread. Later calls
     * keep it regardless of the thread they run on.
     */
    private final Locale locale;

    public DateTimeFormatWrapper(LocaleManager localeManager) {
        locale = localeManager.getLocale(AuthenticatedUserThreadLocal.getUser());
    }

    public String format(Date date, String pattern) {
        // A null date becomes the current time, because Joda treats a null instant as now.
        return format(new DateTime(date), pattern);
    }

    public String format(String language, Date date, String pattern) {
        return format(language, new DateTime(date), pattern);
    }

    public String format(DateTime dateTime, String pattern) {
        return format(locale, dateTime, pattern);
    }

    public String format(String language, DateTime dateTime, String pattern) {
        return format(lookupLocale(language), dateTime, pattern);
    }

    // two-character patterns are treated as styles (e.g. "SS"), everything else as pattern
    private String format(Locale locale, DateTime dateTime, String pattern) {
        // Exactly two characters are handed to forStyle, e.g. "SM" for a short date and medium
        // time. A two-letter pattern such as "yy" therefore also goes to forStyle, not forPattern.
        if (StringUtils.length(pattern) == 2) {
            return withStyle(locale, dateTime, pattern);
        }
        return withPattern(locale, dateTime, pattern);
    }

    public String withStyle(Date date, String style) {
        return withStyle(new DateTime(date), style);
    }

    public String withStyle(String language, Date date, String style) {
        return withStyle(language, new DateTime(date), style);
    }

    public String withStyle(DateTime dateTime, String style) {
        return withStyle(locale, dateTime, style);
    }

    public String withStyle(String language, DateTime dateTime, String style) {
        return withStyle(lookupLocale(language), dateTime, style);
    }

    private String withStyle(Locale locale, DateTime dateTime, String style) {
        return DateTimeFormat.forStyle(style).withLocale(locale).print(dateTime);
    }

    public String withPattern(Date date, String pattern) {
        return withPattern(new DateTime(date), pattern);
    }

    public String withPattern(String language, Date date, String pattern) {
        return withPattern(language, new DateTime(date), pattern);
    }

    public String withPattern(DateTime dateTime, String pattern) {
        return withPattern(locale, dateTime, pattern);
    }

    public String withPattern(String language, DateTime dateTime, String pattern) {
        return withPattern(lookupLocale(language), dateTime, pattern);
    }

    private String withPattern(Locale locale, DateTime dateTime, String pattern) {
        return DateTimeFormat.forPattern(pattern).withLocale(locale).print(dateTime);
    }

    private Locale lookupLocale(String language) {
        // The language part is lowercased before parsing, e.g. "DE" becomes locale "de" and
        // "DE_CH" becomes "de_CH". A null language gives a null locale.
        int sep = StringUtils.indexOf(language, '_');
        if (sep < 0) {
            return LocaleUtils.toLocale(StringUtils.lowerCase(language));
        }
        return LocaleUtils.toLocale(StringUtils.lowerCase(language.substring(0, sep)) + language.substring(sep));
    }
}
