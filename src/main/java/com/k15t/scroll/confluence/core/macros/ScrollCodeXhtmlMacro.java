/*
 * Adapts the wiki code macro to the xhtml Macro interface. It takes a plain-text body,
 * HTML-encodes it when syntax highlighting is off, and delegates to the inherited execute with a
 * new RenderContext.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.summary.HtmlEncoder;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * The macro implementation for generating the scroll-code tag
 */
public class ScrollCodeXhtmlMacro extends ScrollCodeMacro implements Macro {

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
        throws MacroExecutionException {
        try {

            if (!super.shouldApplySyntaxHighlighting()) {
                // the plain body is written into the scroll-code tag as is, so encode it first
                body = new HtmlEncoder().encodeText(body);
            }

            // The parent reads Scroll output from ScrollRenderContext and never from this
            // RenderContext.
            return super.execute(parameters, body, new RenderContext());
        } catch (MacroException e) {
            // Wrapped so callers only ever see the xhtml exception type.
            throw new MacroExecutionException(e);
        }
    }

    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
