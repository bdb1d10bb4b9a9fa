package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.Macro;

import java.util.Map;

/** A strategy ignoring the macro by returning an empty string. */
public class IgnoreMacroStrategy implements MacroRenderingStrategy {

    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String body,
            RenderContext renderContext) {
        // The macro yields no output; its body and parameters are never rendered.
        return "";
    }
}
