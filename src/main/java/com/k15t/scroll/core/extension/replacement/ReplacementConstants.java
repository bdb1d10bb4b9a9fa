/*
 * Holds the placeholder keys of the built-in replacements, each formed from a shared prefix and a
 * property name.
 */
package com.k15t.scroll.core.extension.replacement;

public class ReplacementConstants {

    /**
     * Prefix of every key here; for example CREATIONDATE becomes "scroll.creationdate".
     */
    private static final String NAMESPACE = "scroll.";

    public static final String CONTENT = NAMESPACE + "content";

    public static final String TITLE = NAMESPACE + "title";

    public static final String VERSION = NAMESPACE + "version";

    public static final String CREATOR = NAMESPACE + "creator";

    public static final String CREATIONDATE = NAMESPACE + "creationdate";

    public static final String MODIFIER = NAMESPACE + "modifier";

    /**
     * The key text ends in "lastmodifieddate", not in the constant's own name.
     */
    public static final String MODIFICATIONDATE = NAMESPACE + "lastmodifieddate";

    public static final String EXPORTER = NAMESPACE + "exporter";

    public static final String EXPORTDATE = NAMESPACE + "exportdate";

}
