/*
 * Splits a dotted placeholder into the longest registered replacement key and the expression that
 * follows it.
 */
package com.k15t.scroll.core.extension.replacement;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ReplacementUtil {

    /**
     * Builds prefixes part by part and keeps the last one found in the map, so the longest match
     * wins: with "scroll" and "scroll.title" registered, "scroll.title.x" resolves to
     * "scroll.title". Throws when no prefix matches.
     */
    public static String resolveKey(String key, Map<String, Replacement> stringReplacementMap) throws ReplacementException {
        String[] keyParts = key.split("\\.");
        String eagerKey = null;
        String tmp = "";
        for (String keyPart : keyParts) {
            tmp += keyPart;
            if (stringReplacementMap.containsKey(tmp)) {
                eagerKey = tmp;
            }
            tmp += ".";
        }
        if (StringUtils.isNotEmpty(eagerKey)) {
            return eagerKey;
        } else {
            throw new ReplacementException(
                    "Can't find matching replacement for placeholder key '" + key + "'");
        }
    }

    public static String resolveExpression(String key, Map<String, Replacement> stringReplacementMap) throws ReplacementException
    {
        String eagerKey = resolveKey(key, stringReplacementMap);
        String expression = null;
        if (!StringUtils.equals(key, eagerKey)) {
            // Skips the key and its dot: "scroll.exportdate.(dd.MM.yyyy)" gives "(dd.MM.yyyy)",
            // with dots kept. When the placeholder is exactly the key, this stays null.
            expression = StringUtils.substring(key, eagerKey.length() + 1);
        }
        return expression;
    }


}
