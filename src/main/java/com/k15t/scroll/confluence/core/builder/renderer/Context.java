package com.k15t.scroll.confluence.core.builder.renderer;

import com.k15t.scroll.core.source.SourceRendererContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a context used by the {@link ScrollRenderContext}.
 */
public class Context {

    /** Is the current rendering for scroll? */
    private boolean renderedForScroll = false;

    /**
     * Map of macro keys and their corresponding {@link MacroRenderingStrategy}.
     */
    private Map<String, MacroRenderingStrategy> macroKeyMacroRenderingStrategyMap =
        new HashMap<String, MacroRenderingStrategy>();

    /** The current source rendering context */
    private SourceRendererContext sourceRendererContext;

    /** Don't instantiate this class except from {@link com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext}. */
    protected Context() {

    }

    /**
     * Defaults to false, so nothing is rendered for Scroll until this is set.
     */
    protected boolean isRenderedForScroll() {
        return renderedForScroll;
    }

    protected void setRenderedForScroll(boolean renderedForScroll) {
        this.renderedForScroll = renderedForScroll;
    }

    protected Map<String, MacroRenderingStrategy> getMacroKeyMacroRenderingStrategyMap() {
        return macroKeyMacroRenderingStrategyMap;
    }

    /**
     * This replaces the map reference itself. Later addMacroRenderingStrategy calls write into the
     * map passed in here.
     */
    protected void setMacroKeyMacroRenderingStrategyMap(Map<String, MacroRenderingStrategy> macroKeyMacroRenderingStrategyMap) {
        this.macroKeyMacroRenderingStrategyMap = macroKeyMacroRenderingStrategyMap;
    }

    protected void addMacroRenderingStrategy(String macroKey, MacroRenderingStrategy macroRenderingStrategy) {
        // A second strategy registered for the same macro key replaces the first.
        macroKeyMacroRenderingStrategyMap.put(macroKey, macroRenderingStrategy);
    }

    protected SourceRendererContext getSourceRendererContext() {
        return sourceRendererContext;
    }

    protected void setSourceRendererContext(SourceRendererContext sourceRendererContext) {
        this.sourceRendererContext = sourceRendererContext;
    }
}
