/*
 * Runs a macro through every updater registered under its lower-cased name, feeding each result
 * into the next one. Several updaters may share a name, and ArrayListMultimap keeps them in the
 * order the list supplied them, so list order decides the order of the edits.
 */
package com.k15t.scroll.confluence.core.macro.updater;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

public class DelegatingMacroDefinitionUpdater implements MacroDefinitionUpdater {

    private final Multimap<String, AbstractMacroUpdater> updaters;

    public DelegatingMacroDefinitionUpdater(List<AbstractMacroUpdater> updaters) {
        this.updaters = ArrayListMultimap.create();
        for (AbstractMacroUpdater updater : updaters) {
            this.updaters.put(updater.getMacroName().toLowerCase(), updater);
        }
    }

    public MacroDefinition update(MacroDefinition macroDefinition) {
        if (macroDefinition == null) {
            return null;
        }
        for (AbstractMacroUpdater updater : this.updaters.get(macroDefinition.getName().toLowerCase())) {
            macroDefinition = updater.update(macroDefinition);
            // A null result means the macro was removed, so the remaining updaters are skipped and
            // null is returned.
            if (macroDefinition == null) {
                break;
            }
        }
        return macroDefinition;
    }
}
