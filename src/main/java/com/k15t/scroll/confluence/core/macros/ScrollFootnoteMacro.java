/*
 * Wraps the footnote body in a paragraph inside a scroll-footnote element for Scroll output, and
 * in a span with class footnote otherwise. It is inline and requires a body.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;

import java.util.Map;

/**
 * Inline footnote macro. Its body comes rendered, so it is kept as it is in both outputs.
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

        // The body is inserted without escaping in both branches.
        if (ScrollRenderContext.isRenderedForScroll()) {
            return "<scroll-footnote><p>" + body + "</p></scroll-footnote>";
        } else {
            return "<span class=\"footnote\">" + body + "</span>";
        }
    }
}
