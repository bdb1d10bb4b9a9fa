package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/** A strategy replacing the original macro with
 * another one.  */
public class MacroReplacementStrategy implements MacroRenderingStrategy {

    /** The new macro. */
    private Macro replacementMacro;

    public MacroReplacementStrategy(Macro replacementMacro) {
        this.replacementMacro = replacementMacro;
    }

    /** Delegate rendering to the replacementMacro. */
    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String body, RenderContext renderContext) throws MacroException {
        // The original macro and its key are ignored. The replacement gets the parameters and body
        // as passed in.
        return replacementMacro.execute(parameterMap, body, renderContext);
    }
}
