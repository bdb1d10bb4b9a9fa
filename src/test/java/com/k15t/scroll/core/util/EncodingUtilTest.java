/*
 * Checks EncodingUtil's URL escaping and decoding and its mapping of non-ASCII text to ASCII.
 */
package com.k15t.scroll.core.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EncodingUtilTest {

    @Test
    public void escapesAndDecodesUrlParts() {
        // The slash is escaped because the text is a single path segment, ä becomes its two UTF-8
        // bytes, and -._~ stay literal.
        assertEquals("a%20b%2Fc%C3%A4-._~", EncodingUtil.getSafeUrlPathSegmentEscaper().escape("a b/cä-._~"));
        assertEquals("a b/cä", EncodingUtil.urlDecodeUtf8("a%20b%2Fc%C3%A4"));
        // a malformed escape leaves the string as it is
        assertEquals("100%", EncodingUtil.urlDecodeUtf8("100%"));
    }

    @Test
    public void convertsNonAsciiToAscii() {
        // Umlauts and ß expand to two letters, accents are dropped, and the CJK character becomes
        // an underscore.
        assertEquals("Uebergroesse cafe _", EncodingUtil.convertNonAscii("Übergröße café 中"));
        assertNull(EncodingUtil.convertNonAscii(null));
        assertTrue(EncodingUtil.containsNonAscii("café"));
        assertFalse(EncodingUtil.containsNonAscii("cafe"));
    }
}
