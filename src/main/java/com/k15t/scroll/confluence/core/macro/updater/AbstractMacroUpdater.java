/*
 * Base for updaters that change only macros whose name equals the configured name, ignoring case,
 * and pass all others through untouched. Subclasses supply updateMatched, which may return a
 * changed, different or null definition, and update hands that result back as it is.
 */
package com.k15t.scroll.confluence.core.macro.updater;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractMacroUpdater implements MacroDefinitionUpdater {

    protected final String macroName;

    AbstractMacroUpdater(String macroName) {
        this.macroName = macroName;
    }

    public MacroDefinition update(MacroDefinition macroDefinition) {
        if (StringUtils.equalsIgnoreCase(macroName, macroDefinition.getName())) {
            macroDefinition = updateMatched(macroDefinition);
        }
        return macroDefinition;
    }

    protected abstract MacroDefinition updateMatched(MacroDefinition macroDefinition);

    public String getMacroName() {
        return macroName;
    }
}
