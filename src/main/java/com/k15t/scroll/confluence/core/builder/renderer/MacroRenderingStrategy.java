package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/** The strategy of how to render a certain macro. */
public interface MacroRenderingStrategy {

    /** Implement this method to specify how to handle a rendering request of a certain macro */
    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String
            body, RenderContext renderContext) throws MacroException;
}
