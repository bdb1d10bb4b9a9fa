package com.k15t.scroll.confluence.core.builder.renderer;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.macro.Macro;

import java.util.Map;

/**
 * Export strategy to render the wiki code of an embedded macro to xhtml and return this as result.
 */
public class ReturnRenderedMacroBodyStrategy implements MacroRenderingStrategy {

    private final WikiStyleRenderer wikiStyleRenderer;

    public ReturnRenderedMacroBodyStrategy(WikiStyleRenderer wikiStyleRenderer) {

        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    @Override
    public String execute(String macroKey, Macro macro, Map<String, String> parameterMap, String body,
                          RenderContext renderContext) {
        // The cast requires the render context to be a PageContext, or a ClassCastException
        // follows. Key, macro and parameters are ignored.
        return this.wikiStyleRenderer.convertWikiToXHtml((PageContext) renderContext, body);
    }
}
