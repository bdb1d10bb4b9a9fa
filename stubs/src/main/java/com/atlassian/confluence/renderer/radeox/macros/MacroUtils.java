// Stand-in for the host's (Confluence's) API: macro helpers.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for macros.
 */
public final class MacroUtils {

    private MacroUtils() {
    }

    /**
     * @return a new, mutable Velocity context; this host contributes no context items
     */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<String, Object>();
    }
}
