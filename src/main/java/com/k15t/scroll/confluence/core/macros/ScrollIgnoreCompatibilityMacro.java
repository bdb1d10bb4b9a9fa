/*
 * Hides its body in two cases: when the macro's output parameter equals scroll, or when the
 * current rendering is for Scroll; otherwise the already-rendered body is returned unchanged. The
 * Scroll check reads ScrollRenderContext statically, so the macro keeps no state of its own.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;

import java.util.Map;

/**
 * Renderer macro whose body is hidden when rendered for Scroll.
 */
public class ScrollIgnoreCompatibilityMacro extends BaseMacro {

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
        // The parameter check runs first, so output=scroll hides the body even in an ordinary page
        // view.
        if (parameterMap.containsKey(this.KEY)) {
            String concatenatedOutpuType = (String) parameterMap.get(this.KEY);
            if (concatenatedOutpuType.equals(this.OUTPUTTYPE)) {
                return "";
            }
        }
        if (ScrollRenderContext.isRenderedForScroll()) {
            return "";
        }
        return body;
    }
}
