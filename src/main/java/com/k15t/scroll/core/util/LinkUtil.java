package com.k15t.scroll.core.util;

import com.k15t.scroll.core.builder.Source;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class LinkUtil {

    /**
     * A letter first, then word characters, dots or hyphens. Anchors matching this pattern are
     * used unchanged.
     */
    public static final Pattern SAFE_ID_PATTERN = Pattern.compile("^[a-zA-Z][\\w.-]*$");


    /**
     * Returns the URL itself, if it has no anchor
     *
     * @param targetSource the page target source or <code>null</code>
     * @param url the URL of the link. Can be internal (local file) or external (web)
     * @return the URL itself, if it has no anchor, the URL with a safe scoped anchor otherwise
     */
    public static String urlWithSafeScopedAnchor(Source targetSource, String url) {
        // Splits at the first '#', and any later '#' stays in the anchor. A null url gives -1 and
        // is returned as null. For example, "page.html#Intro" with source id "42" gives
        // "page.html#src-42_Intro".
        int anchorIndex = StringUtils.indexOf(url, '#');
        if (anchorIndex < 0) {
            return url;
        }

        String urlWithoutAnchor = StringUtils.substringBefore(url, "#");
        String anchor = StringUtils.substringAfter(url, "#");

        // An empty anchor, as in "a.html#", keeps the '#' but gets only the page prefix with no
        // underscore part.
        return urlWithoutAnchor + '#' + getSafeScopedId(targetSource, anchor);
    }


    /**
     * Returns the anchor id for the given anchor in the given page
     *
     * @param source the page target source or <code>null</code>
     * @param anchor the anchor or <code>null</code>
     * @return the anchor id for the given anchor in the given page whereas {@link #getSafeScopedId(Source, String)} is used
     * to return safe ids, or <code>null</code> if the anchor is blank
     */
    @Nullable
    public static String getAnchorId( Source source, @Nullable String anchor ) {
        return StringUtils.isNotBlank(anchor) ? getSafeScopedId(source, anchor) : null;
    }

    /**
     * @param source the page target source or <code>null</code>
     * @param anchor the anchor or <code>null</code>
     * @return returns a valid HTML id for the combination of the source id and the anchor
     */
    public static String getSafeScopedId(Source source, String anchor) {
        // The page prefix keeps equal anchors on different pages distinct. Without a source, the
        // fixed prefix "no-src" is used.
        String result = source != null ? getPageId(source) : "no-src";
        if (StringUtils.isNotEmpty(anchor)) {
            result += "_" + asSafeAnchor(anchor);
        }

        return result;
    }

    /**
     * @param source a Source
     * @return the page id or <code>null</code> if <code>source</code> is <code>null</code>
     */
    public static String getPageId(Source source) {
        // The "src-" prefix makes the id start with a letter even when the source id is numeric.
        return source != null ? ("src-" + source.getId()) : null;
    }

    /**
     * @param anchor a possibly unsafe anchor
     * @return a safe anchor
     */
    private static String asSafeAnchor(String anchor) {
        if (requiresEncoding(anchor)) {
            return encodeAnchor(anchor);
        }
        return anchor;
    }

    /**
     * Returns <code>true</code> if the anchor does not comply with ID rules currently used within
     * exported html
     *
     * @param anchor a possibly unsafe anchor
     * @return <code>true</code> if handling as safe id is required, <code>false</code> otherwise
     */
    private static boolean requiresEncoding(String anchor) {
        // Empty anchors are never encoded, and getSafeScopedId already skips them.
        return StringUtils.isNotEmpty(anchor) && !SAFE_ID_PATTERN.matcher(anchor).matches();
    }

    private static String encodeAnchor(String anchor) {
        return "safe-id-" + encodeBase64(anchor);
    }

    /**
     * URL-safe Base64 of the UTF-8 bytes, without '=', contains only letters, digits, '-' and '_'.
     * After the "safe-id-" prefix it therefore fits the id pattern. An anchor like "a b" is
     * encoded because its space fails the pattern.
     */
    private static String encodeBase64(String anchor) {
        byte[] bytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(anchor);
        String encoded = Base64.encodeBase64URLSafeString(bytes);
        return StringUtils.remove(encoded, '=');
    }
}
