package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.Macro;

import java.util.Map;

/**
 * Export strategy to render only the body text of a embedded macro.
 */
public class ReturnMacroBodyStrategy implements MacroRenderingStrategy {

    @Override
    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String body, RenderContext renderContext) {

        // The raw body is returned unrendered. The macro key, macro and parameters are ignored.
        return body;
    }
}
