/*
 * Drops matched macros by returning null, which makes the delegating updater stop and yield null.
 */
package com.k15t.scroll.confluence.core.macro.updater;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

public class RemovingMacroUpdater extends AbstractMacroUpdater {

    public RemovingMacroUpdater(String macroName) {
        super(macroName);
    }

    @Override
    protected MacroDefinition updateMatched(MacroDefinition macroDefinition) {
        return null;
    }
}
