// Stand-in for the host's (Confluence's) API: the callback for each macro found.
package com.atlassian.confluence.xhtml.api;

/**
 * Called once for each macro of a storage-format document.
 */
public interface MacroDefinitionHandler {

    void handle(MacroDefinition macroDefinition);
}
