/*
 * Concrete source that only forwards its id, title, optional display title and properties to the
 * AbstractSource constructors, adding no behavior.
 */
package com.k15t.scroll.core.builder;

import java.util.Map;

public class SimpleSource extends AbstractSource {

    public SimpleSource(String id, String title) {
        // The two-argument form passes null as the display title.
        super(id, title, null);
    }

    public SimpleSource(String id, String title, String displayTitle, Map<String, String> properties) {
        super(id, title, displayTitle, properties);
    }

    public SimpleSource(String id, String title, String displayTitle) {
        super(id, title, displayTitle);
    }
}
