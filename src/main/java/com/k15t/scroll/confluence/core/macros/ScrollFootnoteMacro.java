package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;

/**
 * Inline footnote macro. Its body is HTML-escaped in both outputs, so markup in it shows as text.
 */
public class ScrollFootnoteMacro extends BaseMacro {

    public boolean isInline() {
        return true;
    }

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.suppress(1L);
    }

    public String execute(Map parameters, String body, RenderContext renderContext)
        throws MacroException {

        // Scroll output gets a scroll-footnote element holding a paragraph. Other output gets a
        // span with the class "footnote".
        if (ScrollRenderContext.isRenderedForScroll()) {
            return "<scroll-footnote><p>" + HTMLUtil.escapeHtml4(body) + "</p></scroll-footnote>";
        } else {
            return "<span class=\"footnote\">" + HTMLUtil.escapeHtml4(body) + "</span>";
        }
    }
}
