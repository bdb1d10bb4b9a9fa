// Stand-in for the host's (Confluence's) API: the callback that replaces a macro by a string.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

/**
 * Returns the storage format that takes the place of a macro.
 */
public interface MacroDefinitionReplacer {

    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}
