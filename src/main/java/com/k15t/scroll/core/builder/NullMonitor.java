/*
 * A Monitor that discards every message and always reports that it has none.
 */
package com.k15t.scroll.core.builder;

import java.util.Map;

public class NullMonitor implements Monitor {

    public void info(Class<?> c, String pageId, String i18n, Object... parameters) {
        // nothing to do
    }


    public void warn(Class<?> c, String pageId, String i18n, Object... parameters) {
        // nothing to do
    }


    public void error(Class<?> c, String pageId, String i18n, Object... parameters) {
        // nothing to do
    }


    public boolean hasMessages() {
        return false;
    }


    public Map<?, ?> getMessages() {
        // Returns null rather than an empty map, so callers should check hasMessages first.
        return null;
    }
}
