/*
 * Renames matched macros to a fixed new name by changing the definition in place.
 */
package com.k15t.scroll.confluence.core.macro.updater;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.Map;

/**
 * An updater that renames macros.
 */
public class RenamingMacroUpdater extends AbstractMacroUpdater {

    private final String newMacroName;

    public RenamingMacroUpdater(String macroName, String newMacroName) {
        super(macroName);
        this.newMacroName = newMacroName;
    }

    @Override
    protected MacroDefinition updateMatched(MacroDefinition macroDefinition) {
        Map<String, String> parameters = macroDefinition.getParameters();
        // A macro that carries a scroll-transformed parameter keeps its name whatever that
        // parameter's value is, so renaming is skipped for it.
        if (!parameters.containsKey("scroll-transformed")) {
            macroDefinition.setName(newMacroName);
        }
        return macroDefinition;
    }

}
