// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.GeneralUtil.
package com.atlassian.confluence.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** Host version and URL helpers. */
public class GeneralUtil {

    /**
     * These values are fixed here; the host reports the version and build of its running
     * installation.
     */
    public static String getVersionNumber() {
        return "5.10.0";
    }

    public static String getBuildNumber() {
        return "6200";
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
