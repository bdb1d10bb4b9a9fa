package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/** A strategy allowing filtering of the parameters
 * of a macro.*/
public class MacroParameterFilterStrategy implements MacroRenderingStrategy {

    /** ParameterFilter copying the specified parameters from the macro parameters. */
    private ParameterFilter copyParameterFilter = new CopyParameterFilter(true);

    /** ParameterFilter removing the specified parameters from the macro parameters. */
    private ParameterFilter removeParameterFilter = new RemoveParameterFilter(false);

    /** ParameterFilter adding the specified parameters to the macro parameters. */
    private ParameterFilter newParameterFilter = new NewParameterFilter();

    /** Optional further nested rendering strategy. */
    private MacroRenderingStrategy macroSubRenderingStrategy;


    /**
     * Creates a MacroRenderingStrategy allowing parameter filtering for a macro.
     *
     * Each parameter used can be null, then the default self implementation will be used.
     *
     * @param copyParameterFilter The filter for copying parameters. Default: Copy all.
     * @param removeParameterFilter The filter for removing parameters. Default: Remove none
     * @param newParameterFilter The filter for adding new parameters. Default: Add none
     * @param macroRenderingStrategy An additional nested macro renderer which will receive the
     * filtered parameters and the original macro. Default: None
     */
    public MacroParameterFilterStrategy(ParameterFilter copyParameterFilter,
                                        ParameterFilter removeParameterFilter,
                                        ParameterFilter newParameterFilter,
                                        MacroRenderingStrategy macroRenderingStrategy) {
        // A null filter keeps its default: copy all, or add none.
        if (copyParameterFilter != null) {
            this.copyParameterFilter = copyParameterFilter;
        }
        if (removeParameterFilter != null) {
            this.removeParameterFilter = removeParameterFilter;
        }
        if (newParameterFilter != null) {
            this.newParameterFilter = newParameterFilter;
        }
        // When this is null, the original macro renders with the filtered parameters.
        this.macroSubRenderingStrategy = macroRenderingStrategy;
    }


    /**
     * Delegate rendering to sub strategy, after applying the parameter filter.
     */
    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String body,
            RenderContext renderContext) throws MacroException {

        // Transform parameters
        parameterMap = copyParameterFilter.filterParameters(parameterMap);
        // The order is copy, then remove, then add. A key added by the new-parameter filter
        // therefore survives even if the remove filter dropped it.
        parameterMap = removeParameterFilter.filterParameters(parameterMap);
        // The new-parameter filter writes into the map it is given. With the default copy-all
        // filter, that can be the macro's original parameter map.
        parameterMap = newParameterFilter.filterParameters(parameterMap);

        // Render with new parameters
        if (macroSubRenderingStrategy != null) {
            // The sub-strategy gets the filtered parameters but the original, undecorated macro.
            return macroSubRenderingStrategy.execute(macroKey, macro, parameterMap, body, renderContext);

        } else {
            return macro.execute(parameterMap, body, renderContext);
        }
    }
}
