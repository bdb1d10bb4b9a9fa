/*
 * Pairs an optional space key with a 32-character id, written as key-id. The text from toString is
 * read back by parse. A blank space key is stored as null and prints as nothing, so an id without
 * a space reads as -id.
 */
package com.k15t.scroll.confluence.model;

import com.k15t.scroll.confluence.util.KeyGenerator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CompositeId {

    /**
     * Matches the whole string: the id is the last 32 characters, digits or uppercase letters, and
     * the key is everything before the hyphen in front of them, hyphens included, e.g.
     * MY-SPACE-<32 chars> gives the key MY-SPACE.
     */
    private static final Pattern ID_PATTERN =
            Pattern.compile("(.*)-([0-9A-Z]{32})");

    private final String spaceKey;
    private final String id;

    public static CompositeId parse(String compositeIdString)
            throws IllegalArgumentException {
        Matcher matcher = ID_PATTERN.matcher(compositeIdString);
        if (matcher.matches()) {
            String spaceKey = matcher.group(1);
            if ("".equals(spaceKey)) {
                spaceKey = null;
            }
            String id = matcher.group(2);

            return new CompositeId(spaceKey, id);
        } else {
            // The exception message is the rejected input itself.
            throw new IllegalArgumentException(compositeIdString);
        }
    }

    public static CompositeId generateNew(String spaceKey) {
        return new CompositeId(spaceKey, KeyGenerator.generateKey());
    }

    /**
     * Null-tolerant form of the check that parse makes; true means parse will not throw.
     */
    public static boolean isValidCompositeId(String compositeId) {
        return (compositeId != null) && ID_PATTERN.matcher(compositeId).matches();
    }

    /**
     * The id is stored as given and is not checked against the pattern, so only ids of 32 digits
     * or uppercase letters print as text that parse accepts.
     */
    public CompositeId(String spaceKey, String id) {
        this.spaceKey = (StringUtils.isNotBlank(spaceKey)) ? spaceKey : null;
        this.id = id;
    }

    public boolean hasSpaceKey() {
        return StringUtils.isNotBlank(this.spaceKey);
    }

    public String toString() {
        return ((this.hasSpaceKey()) ? this.spaceKey : "") + "-"
                + this.id;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getId() {
        return id;
    }
}
