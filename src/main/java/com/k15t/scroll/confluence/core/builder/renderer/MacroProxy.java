/*
 * Wraps a macro so that the questions the renderer asks about layout still go to the original
 * macro: inline or not, whether it has a body, and the body render mode. execute is handed to a
 * MacroRenderingStrategy instead. The strategy receives the macro key and the original macro, so
 * it can call that macro, replace it, or drop its output.
 */
package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/** A decorator for the original macro.*/
public class MacroProxy extends BaseMacro {

    /** The macro key. */
    String macroKey;

    /** The original macro. */
    Macro confluenceMacro;

    /** The {@link MacroRenderingStrategy} for rendering this
     * macro instance. */
    MacroRenderingStrategy macroRenderingStrategy;


    public MacroProxy(String macroKey, Macro confluenceMacro, MacroRenderingStrategy macroRenderingStrategy) {
        this.macroKey = macroKey;
        this.confluenceMacro = confluenceMacro;
        this.macroRenderingStrategy = macroRenderingStrategy;
    }

    public boolean isInline() {
        return confluenceMacro.isInline();
    }

    public boolean hasBody() {
        return confluenceMacro.hasBody();
    }

    public RenderMode getBodyRenderMode() {
        return confluenceMacro.getBodyRenderMode();
    }

    /** Delegate rendering to the {@link MacroRenderingStrategy}. */
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {
        // The raw Map from BaseMacro is passed unchecked to the strategy as a Map<String, String>.
        return macroRenderingStrategy.execute(macroKey, confluenceMacro, parameterMap, body, renderContext);
    }
}
