// Stand-in for the host's (Confluence's) API: the callback that updates a macro.
package com.atlassian.confluence.xhtml.api;

/**
 * Returns the macro that takes the place of a macro, or null to remove it.
 */
public interface MacroDefinitionUpdater {

    MacroDefinition update(MacroDefinition macroDefinition);
}
