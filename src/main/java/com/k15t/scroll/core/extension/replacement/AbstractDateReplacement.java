package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the date and its default format; this class handles the optional "(pattern)"
 * expression.
 */
public abstract class AbstractDateReplacement extends AbstractReplacement {

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext replacementContext) throws ReplacementException {
        // The EXPRESSION parameter must be a String or absent; any other type makes this cast
        // throw ClassCastException.
        return new SimpleText(getDateReplacementString((String) params.get(EXPRESSION), replacementContext));
    }

    /**
     * @return the date formatted by the given expression, or with the default formatting if no expression is given.
     * @throws ReplacementException if the replacement cannot be resolved.
     */
    private String getDateReplacementString(String expression, ReplacementContext replacementContext) throws ReplacementException {
        // Called before any try block, so a ReplacementException from getDate propagates
        // unwrapped.
        Date date = getDate(replacementContext);
        // The regex must match the whole string, so the expression has to start with "(" and end
        // with ")". For example "(dd.MM.yyyy)" is formatted with the pattern "dd.MM.yyyy".
        if (StringUtils.isNotEmpty(expression) && expression.matches("\\(.*\\)")) {
            try {
                return format(date, expression.substring(1, expression.length() - 1));
            } catch (Exception e) {
                throw new ReplacementException(
                        "The registered replacement was invoked with an illegal argument: '"
                                + expression + "'", e);
            }
        } else if (StringUtils.isEmpty(expression)) {
            // A null or empty expression falls back to the subclass's default format, which must
            // not be empty.
            try {
                final String defaultFormattedDate = getDefaultFormattedDate(date);
                if (StringUtils.isNotEmpty(defaultFormattedDate)) {
                    return defaultFormattedDate;
                } else {
                    throw new ReplacementException(
                            "The registered replacement was invoked with an illegal argument: '"
                                    + expression + "'");

                }
            } catch (Exception e) {
                throw new ReplacementException(
                        "The registered replacement was invoked with an illegal argument: '"
                                + expression + "'", e);
            }
        } else {
            // A non-empty expression without surrounding parentheses is rejected.
            throw new ReplacementException(
                    "The registered replacement was invoked with an illegal argument: '"
                            + expression + "'");
        }
    }

    /**
     * Abstract method that returns common date format depending on sub type (creation, modification or export date).
     *
     * @param date the date to format
     * @return the formatted date.
     */
    public abstract String getDefaultFormattedDate(Date date);

    /**
     * Abstract method that returns the date depending on the sub type (creation, modification or export date).
     *
     * @return The Date object depending on sub type.
     * @throws ReplacementException if a replacement exception occurs.
     */
    public abstract Date getDate(ReplacementContext replacementContext) throws ReplacementException;

    /**
     * Date formatting helper that formats a date by using simple date formatting
     *
     * @param date                   date to format
     * @param simpleDateFormatting   string with simple date formatting
     * @return String representation of passed in date formatted by simpleDateFormatting
     */
    private String format(Date date, String simpleDateFormatting) {
        // A new instance is created per call because SimpleDateFormat is not thread-safe and must
        // not be shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(simpleDateFormatting);
        return simpleDateFormat.format(date);
    }
}
