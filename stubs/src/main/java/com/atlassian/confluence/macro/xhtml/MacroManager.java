// Stand-in for the host's (Confluence's) API: the XHTML macro manager.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.macro.Macro;

/**
 * Looks up the macros that render storage-format content.
 */
public interface MacroManager {

    /**
     * @return the macro registered under the name, or null
     */
    Macro getMacroByName(String macroName);
}
