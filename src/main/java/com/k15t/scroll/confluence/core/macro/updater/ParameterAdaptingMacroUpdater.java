/*
 * For macros with the matching name, passes the parameter map through three filters in a fixed
 * order, copy, then remove, then new, and stores the final map back on the same definition. Each
 * filter receives the previous filter's output, so a parameter taken out in the remove step is
 * already gone when the new-parameter filter runs, and reordering these calls changes the result.
 */
package com.k15t.scroll.confluence.core.macro.updater;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.k15t.scroll.confluence.core.builder.renderer.CopyParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.NewParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.ParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.RemoveParameterFilter;

import java.util.Map;

/**
 * An updater that runs the parameters of matched macros through copy, remove and new parameter filters.
 */

public class ParameterAdaptingMacroUpdater extends AbstractMacroUpdater {

    private final ParameterFilter copyParameterFilter;
    private final ParameterFilter removeParameterFilter;
    private final ParameterFilter newParameterFilter;

    public ParameterAdaptingMacroUpdater(String macroName, ParameterFilter copyParameterFilter,
                                         ParameterFilter removeParameterFilter, ParameterFilter newParameterFilter) {
        super(macroName);

        // Each null filter argument is replaced by a default filter, so updateMatched never needs
        // a null check.
        this.copyParameterFilter = copyParameterFilter != null ? copyParameterFilter : new CopyParameterFilter(true);
        this.removeParameterFilter =
            removeParameterFilter != null ? removeParameterFilter : new RemoveParameterFilter(false);
        this.newParameterFilter = newParameterFilter != null ? newParameterFilter : new NewParameterFilter();
    }

    @Override
    protected MacroDefinition updateMatched(MacroDefinition macroDefinition) {
        Map<String, String> parameters = macroDefinition.getParameters();

        parameters = copyParameterFilter.filterParameters(parameters);
        parameters = removeParameterFilter.filterParameters(parameters);
        parameters = newParameterFilter.filterParameters(parameters);

        // The same definition object is changed in place and then returned.
        macroDefinition.setParameters(parameters);

        return macroDefinition;
    }
}
