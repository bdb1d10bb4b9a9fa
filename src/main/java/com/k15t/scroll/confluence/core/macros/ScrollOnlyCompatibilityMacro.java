/*
 * Works as the opposite of the ignore macro: the body is returned when the output parameter equals
 * scroll or when ScrollRenderContext reports Scroll rendering, and an empty string is returned in
 * every other case.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;

import java.util.Map;

/**
 * Renderer macro whose body is only displayed when rendered for Scroll.
 */
public class ScrollOnlyCompatibilityMacro extends BaseMacro {
    private final String KEY = "output";
    private final String OUTPUTTYPE = "scroll";

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {
        // Matching is exact and case-sensitive, so output=Scroll does not count and the outcome
        // falls to the render-context check.
        if (parameterMap.containsKey(this.KEY)) {
            String concatenatedOutpuType = (String) parameterMap.get(this.KEY);
            if (concatenatedOutpuType.equals(this.OUTPUTTYPE)) {
                return body;
            }
        }
        if (ScrollRenderContext.isRenderedForScroll()) {
            return body;
        }
        // A normal page view with no matching parameter shows nothing.
        return "";
    }
}
