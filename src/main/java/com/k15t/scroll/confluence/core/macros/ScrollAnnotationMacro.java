/*
 * Renders an inline annotation macro around a body that arrives already rendered. A type parameter
 * is required, and without it execution fails with a MacroException. Output differs by whether the
 * current render is for Scroll, checked through ScrollRenderContext rather than the passed render
 * context.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;
import java.util.Set;

public class ScrollAnnotationMacro extends BaseMacro {

    public static final String TAG = "scroll-annotation";

    public boolean isInline() {
        return true;
    }

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL.and(RenderMode.suppress(1L));
    }

    @Override
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {
        if (parameterMap.containsKey("type")) {
            // For Scroll output, every parameter becomes an attribute of a scroll-annotation
            // element. Elsewhere only the rendered body is kept in a span, and the parameters are
            // dropped.
            if (ScrollRenderContext.isRenderedForScroll()) {
                return "<" + TAG
                    + serializeParameterMap(parameterMap)
                    + ">"
                    + body
                    + "</" + TAG + ">";
            } else {
                return "<span class=\"scroll-annotation\">" + body + "</span>";
            }
        } else {
            // Only the presence of the key is checked; any value passes.
            throw new MacroException("Parameter named 'type' is required");
        }

    }

    private String serializeParameterMap(Map<String, String> parameterMap) {
        String parameterString = "";
        // Attributes come out in the map's own iteration order.
        final Set<String> parameterKeyList = parameterMap.keySet();
        for (final String parameterKey : parameterKeyList) {
            /* filter out the RAW tag which is not rendered in the html. */
            if (!parameterKey.equals(": = | RAW | = :")) {
                // Each attribute is written as a space, the name, an equals sign and a quoted
                // value, so type=note gives ' type="note"'; both name and value go through HTML
                // escaping first.
                parameterString +=
                    " " + escape(parameterKey) + "=\"" + escape(parameterMap.get(parameterKey)) + '\"';
            }
        }
        return parameterString;
    }

    private String escape(String input) {
        return HTMLUtil.escapeHtml4(input);
    }
}
