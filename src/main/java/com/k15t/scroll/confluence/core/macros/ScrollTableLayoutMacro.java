/*
 * Produces a hidden scroll-pi span of type tablelayout that carries the widths and style
 * parameters, but only while rendering for Scroll; in other views it returns an empty string.
 * Blank parameters are turned into null so that they are left out.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScrollTableLayoutMacro implements Macro {

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

        if (!isRenderedForScroll()) {
            return "";
        }

        String widths = nullIfBlank(parameters.get("widths"));
        String style = nullIfBlank(parameters.get("style"));

        StringBuilder builder = new StringBuilder();
        // For widths=30%,70% and no style the result is <span class="scroll-pi" type="tablelayout"
        // widths="30%,70%" style="display:none;"></span>.
        builder.append("<span class=\"").append("scroll-pi").append('"');
        builder.append(" type=\"tablelayout\"");
        if (widths != null) {
            builder.append(" widths=\"").append(HTMLUtil.escapeHtml4(widths)).append('"');
        }
        // The style attribute is always written and starts with display:none;, with any given
        // style escaped and appended after it.
        builder.append(" style=\"display:none;");
        if (style != null) {
            builder.append(HTMLUtil.escapeHtml4(style));
        }
        builder.append('"');
        builder.append("></span>");

        return builder.toString();
    }

    /**
     * Package-private, so code in the same package can override the render-context check.
     */
    boolean isRenderedForScroll() {
        return ScrollRenderContext.isRenderedForScroll();
    }

    private String nullIfBlank(String text) {
        return StringUtils.defaultIfBlank(text, null);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
