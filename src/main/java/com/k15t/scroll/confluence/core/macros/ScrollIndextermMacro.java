/*
 * Turns the parameters of a bodiless inline macro into a self-closing scroll-indexterm element
 * when rendering for Scroll, and into an empty string otherwise. execute checks that the
 * parameters are either all positional or all named. serializeParameterMap then writes the
 * primary, secondary, tertiary, title and significance attributes, each one escaped through
 * escape. The parameter map passed in is modified, because one entry is removed from it.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.builder.impl.v302.ScrollIndextermMacroBuilder;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScrollIndextermMacro extends BaseMacro {

    private static final String PRIMARY = "primary";
    private static final String SECONDARY = "secondary";
    private static final String TERTIARY = "tertiary";

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {
        // Removing this entry first keeps it out of the size used by the positional check below.
        parameterMap.remove(": = | RAW | = :");

        if(parameterMap.size() > 0) {
            // parameters are either all positional ("0", "1", ...) or all named
            boolean isNumbered = true;
            boolean isNamed = true;
            // Probes the keys "0" up to size-1: each hit clears isNamed and each miss clears
            // isNumbered. For {"0":"a","1":"b"} only isNumbered survives, and for {primary:"a"}
            // only isNamed does. A mix such as {"0":"a", title:"t"} clears both flags and throws.
            for(int i = 0; i < parameterMap.size(); i++){
                Object obj = parameterMap.get(""+i);
                if(obj == null){
                    isNumbered = false;
                } else {
                    isNamed = false;
                }
            }

            if(isNumbered || isNamed){
                if (ScrollRenderContext.isRenderedForScroll()) {

                    StringBuilder result = new StringBuilder()
                            .append("<scroll-indexterm")
                            .append(serializeParameterMap(parameterMap, isNumbered))
                            .append("/>");

                    return result.toString();
                }
            } else {
                throw new MacroException("Wrong usage");
            }
        }

        // Reached with no parameters, or with valid parameters outside Scroll rendering.
        return "";
    }

    @SuppressWarnings("unchecked")
    private String serializeParameterMap(Map<String, String> map, boolean isNumbered) {

        String params = "";

        // Positional values map by position, and only the first three are used; with size 2 the
        // output is primary followed by secondary.
        if(isNumbered) {
            if (map.size() > 0) {
                params += " " + PRIMARY + "=\"" + escape(map.get(0 + "")) + "\"";
            }

            if (map.size() > 1) {
                params += " " + SECONDARY + "=\"" + escape(map.get(1 + "")) + "\"";
            }

            if (map.size() > 2) {
                params += " " + TERTIARY + "=\"" + escape(map.get(2 + "")) + "\"";
            }
        } else {
            // Named levels nest: secondary is written only after a non-empty primary, and tertiary
            // only after both, so {secondary:"x"} alone yields no level attributes.
            if (StringUtils.isNotEmpty(map.get(PRIMARY))) {
                params += " " + PRIMARY + "=\"" + escape(map.get(PRIMARY)) + "\"";

                if (StringUtils.isNotEmpty(map.get(SECONDARY))) {
                    params += " " + SECONDARY + "=\"" + escape(map.get(SECONDARY)) + "\"";

                    if (StringUtils.isNotEmpty(map.get(TERTIARY))) {
                        params += " " + TERTIARY + "=\"" + escape(map.get(TERTIARY)) + "\"";
                    }
                }
            }
        }

        if (StringUtils.isNotBlank(map.get(ScrollIndextermMacroBuilder.TITLE))) {
            params += " " + ScrollIndextermMacroBuilder.TITLE + "=\"" + escape(map.get(ScrollIndextermMacroBuilder.TITLE)) + "\"";
        }

        if (StringUtils.isNotEmpty(map.get("significance"))) {
            params += " " + "significance" + "=\"" + escape(map.get("significance")) + "\"";
        } else {
            // Without a significance value the attribute is still written as normal, so
            // {"0":"Java"} gives primary="Java" significance="normal".
            params += " " + "significance" + "=\"" + "normal" + "\"";
        }

        return params;
    }

    private String escape(String rawAttributeValue) {
        return HTMLUtil.escapeHtml4(rawAttributeValue);
    }
}
