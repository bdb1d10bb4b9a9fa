package com.k15t.scroll.confluence.util;

import com.k15t.scroll.core.util.EncodingUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class RestUtil {

    /**
     * The group holds only the first character of the version token; "Version/6.0.5 Safari" gives
     * "6".
     */
    private static final Pattern SAFARI_6_PATTERN = Pattern.compile(".*Version/(\\S)\\S* Safari.*");

    /**
     * Creates an appropriate header value for filename usage across major browsers.
     * <p>
     * Filenames not containing non-ascii characters are used as they are.
     * </p>
     *
     * @param naiveFilename        original filename
     * @param userAgent            browser user agent string
     * @param encodedAsciiFilename ascii only filename used if the naive filename can't be used
     * @return ascii filename or url escaped filename accordingly to major browser constraints
     */
    public static String getContentDispositionHeader(String naiveFilename, String userAgent,
            String encodedAsciiFilename) {
        // Only the part before the last dot is encoded and the extension is appended unchanged.
        // "report 1.pdf" gives prefix "report 1" and suffix "pdf", which IE 7/8 receive as
        // "report+1.pdf".
        String prefix = StringUtils.substringBeforeLast(naiveFilename, ".");
        String suffix = StringUtils.substringAfterLast(naiveFilename, ".");
        String dot = StringUtils.contains(naiveFilename, ".") ? "." : "";
        // The IE 7/8 check runs first, so it wins over every other branch.
        if (isIE7or8(userAgent)) {
            // Internet Explorer 7 and 8 prefer non-ascii filenames being url-encoded
            try {
                return "attachment;filename=" + URLEncoder.encode(prefix, "UTF-8") + dot + suffix;
            } catch (UnsupportedEncodingException e) {
                // this should never happen... if it does, we have some major trouble
                throw new RuntimeException("WTF!? No UTF-8 supported?", e);
            }
        }
        // these browsers don't support non-ascii characters; otherwise the download will fail
        if (isSafari(userAgent) && !isSafari6OrLater(userAgent) || isFirefox36(userAgent)) {
            if (EncodingUtil.containsNonAscii(naiveFilename)) {
                // we don't have an ascii only name, so we use the replacement
                return "attachment;filename=" + encodedAsciiFilename;
            } else {
                // we have an ascii only name, so we can use the naive filename
                return "attachment;filename=" + naiveFilename;
            }
        } else {
            // modern, standards compliant browsers prefer filenames containing both ascii and non-ascii
            // use the 'filename*' parameter and include an ascii only name for fallback
            // Safari gets only the 'filename*' parameter
            boolean includeAsciiOnlyFilenameParameter = !isSafari(userAgent);
            String headerValue = "attachment;";
            if (includeAsciiOnlyFilenameParameter) {
                String asciiOnlyFilename;
                // encodedAsciiFilename is written into the header as given, so the caller must
                // pass header-safe ASCII text.
                if (EncodingUtil.containsNonAscii(naiveFilename)) {
                    // we don't have an ascii only name, so we use the replacement
                    asciiOnlyFilename = encodedAsciiFilename;
                } else {
                    // we have an ascii only name, so we can use the naive filename
                    asciiOnlyFilename = naiveFilename.replace("\\", "\\\\").replace("\"", "\\\"");
                }
                headerValue += " filename=\"" + asciiOnlyFilename + "\";";
            }
            String encodedFilename =
                    EncodingUtil.getSafeUrlPathSegmentEscaper().escape(prefix) + dot + suffix;
            // Extended parameter form: charset UTF-8, empty language tag, then the percent-escaped
            // name.
            headerValue += " filename*=UTF-8''" + encodedFilename;
            return headerValue;
        }
    }

    private static boolean isIE7or8(String userAgent) {
        return StringUtils.contains(userAgent, "MSIE 7.0") ||
               StringUtils.contains(userAgent, "MSIE 8.0");
    }

    private static boolean isFirefox36(String userAgent) {
        return StringUtils.contains(userAgent, "Firefox/3.6");
    }

    private static boolean isSafari(String userAgent) {
        return StringUtils.contains(userAgent, "Safari") &&
               !StringUtils.contains(userAgent, "Chrome");
    }

    /**
     * False when the user agent has no "Version/<x> Safari" part, or when its first version
     * character is not a digit.
     */
    private static boolean isSafari6OrLater(String userAgent) {
        Matcher matcher = SAFARI_6_PATTERN.matcher(userAgent);
        if (matcher.matches()) {
            try {
                int majorVersion = Integer.parseInt(matcher.group(1));
                return majorVersion > 5;
            } catch (NumberFormatException e) {
                LoggerFactory.getLogger(RestUtil.class)
                        .error("Couldn't parse Safari version from user agent string: " + userAgent);
                return false;
            }
        } else {
            return false;
        }
    }

}
