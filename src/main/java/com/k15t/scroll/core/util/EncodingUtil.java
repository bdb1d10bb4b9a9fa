package com.k15t.scroll.core.util;

import com.k15t.scroll.core.util.google.Escaper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;

/**
 * URL encoding and ASCII conversion helpers. The methods are static; the public constructor lets
 * templates get an instance ("encodingUtils").
 */
public class EncodingUtil {

    private static final String[] UMLAUTS = new String[]{"ä", "ö", "ü", "Ä", "Ö", "Ü", "ß"};
    private static final String[] UMLAUT_REPLACEMENTS = new String[]{"ae", "oe", "ue", "Ae", "Oe", "Ue", "ss"};

    /**
     * Percent-encodes the UTF-8 bytes of everything but ASCII letters, digits and "-._~", so a
     * space becomes "%20" and a slash "%2F".
     */
    private static final Escaper SAFE_URL_PATH_SEGMENT_ESCAPER = new Escaper() {
        @Override
        public String escape(String string) {
            StringBuilder sb = new StringBuilder();
            for (byte b : string.getBytes(StandardCharsets.UTF_8)) {
                char c = (char) (b & 0xff);
                if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0)) {
                    sb.append(c);
                } else {
                    sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
                }
            }
            return sb.toString();
        }
    };


    /**
     * A malformed escape sequence leaves the string as it is.
     */
    public static String urlDecodeUtf8(String string) {
        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (IllegalArgumentException e) {
            return string;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("WTF!? No UTF-8 supported?", e);
        }
    }


    public static String urlEncodeUtf8(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("WTF!? No UTF-8 supported?", e);
        }
    }


    public static Escaper getSafeUrlPathSegmentEscaper() {
        return SAFE_URL_PATH_SEGMENT_ESCAPER;
    }


    public static String encodePathFragment(String string) {
        return SAFE_URL_PATH_SEGMENT_ESCAPER.escape(string);
    }


    /**
     * Umlauts and ß get their two-letter spellings, other letters lose their accents, and any
     * character still not ASCII becomes an underscore. A null input returns null.
     */
    public static String convertNonAscii(String string) {
        if (string == null) {
            return null;
        }
        String composed = Normalizer.normalize(string, Normalizer.Form.NFC);
        String replaced = StringUtils.replaceEach(composed, UMLAUTS, UMLAUT_REPLACEMENTS);
        String stripped = Normalizer.normalize(replaced, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return stripped.replaceAll("[^\\x00-\\x7F]", "_");
    }


    public static boolean containsNonAscii(String string) {
        return string != null && !string.matches("[\\x00-\\x7F]*");
    }


    public static boolean isDefaultFileEncodingUtf8Compatible() {
        return StandardCharsets.UTF_8.equals(Charset.defaultCharset());
    }

}
