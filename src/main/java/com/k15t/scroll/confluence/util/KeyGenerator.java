package com.k15t.scroll.confluence.util;

import com.atlassian.security.auth.trustedapps.UIDGenerator;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Generates 32 character hex keys.
 *
 */
public class KeyGenerator {

    /**
     * Generates a new unique key. Length is exactly 32 in all cases.
     *
     * @return unique key
     */
    public static String generateKey() {
        String key = UIDGenerator.generateUID();

        // create a 32 char key using the downmost 32 chars
        if (StringUtils.length(key) > 32) {
            // Keeps only the last 32 characters. Shorter keys pass through unchanged and are then
            // rejected by the check below.
            key = key.substring(key.length() - 32);
        }

        if (!isValidKey(key)) {
            throw new RuntimeException(
                    "Current Key generator backend no longer produces valid keys. This is a severe error.");
        }

        return key;
    }

    public static boolean isValidKey(String key) {
        if (StringUtils.length(key) != 32) {
            return false;
        }

        try {
            // This only tests that the text parses in base 16, so a leading '-' or '+' followed by
            // 31 hex digits also counts as valid.
            new BigInteger(key, 16);
        } catch (NumberFormatException e) {
            // bad hex
            return false;
        }
        return true;
    }

}
