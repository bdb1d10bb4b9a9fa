// Stand-in for the host's (Confluence's) API: the wiki macro manager.
package com.atlassian.renderer.v2.macro;

/**
 * Looks up the enabled wiki macros.
 */
public interface MacroManager {

    /**
     * @return the enabled macro of the name, or null
     */
    Macro getEnabledMacro(String name);
}
