package com.k15t.scroll.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds small maps in one expression.
 */
public class EasyMap {

    /**
     * Returns a new, modifiable map holding the one given pair.
     */
    public static <K, V> Map<K, V> build(K key, V value) {
        Map<K, V> map = new HashMap<K, V>();
        map.put(key, value);
        return map;
    }
}
