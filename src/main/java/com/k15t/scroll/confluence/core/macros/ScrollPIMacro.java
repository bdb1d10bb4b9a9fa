/*
 * Emits a hidden span with class scroll-pi whose attributes are the macro's parameters. A type
 * parameter is required, and without it execute throws MacroException. execute prepares the style
 * value and writes it back into the parameter map, then serializeParameterMap writes each
 * remaining entry as an attribute.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;
import java.util.Set;

public class ScrollPIMacro extends BaseMacro {

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {
        String result = "";
        if(parameterMap.containsKey("type")) {

            String style = "";

            if(parameterMap.containsKey("style")){
                style = (String) parameterMap.get("style");
            }

            // The user style is escaped here and appended after display:none;, so style=color:red
            // becomes display:none;color:red.
            style = "display:none;" + HTMLUtil.escapeHtml4(style);
            parameterMap.put("style", style);

            result = "<span class=\"scroll-pi\" "+ serializeParameterMap(parameterMap) +"></span>";
        } else {
            throw new MacroException("Parameter named 'type' is required");
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private String serializeParameterMap(Map<String, String> parameterMap) {
        StringBuffer result = new StringBuffer();
        Set<String> parameterKeyList = parameterMap.keySet();

        for (String parameterKey : parameterKeyList) {

            // Attributes follow the map's key iteration order, and the raw entry is skipped.
            if(!parameterKey.equals(": = | RAW | = :")) {
                String value = parameterMap.get( parameterKey );

                // Style is left as it is because execute already escaped it; escaping it again
                // would double-encode ampersands.
                if(!"style".equals(parameterKey)) {
                    value = HTMLUtil.escapeHtml4(value);
                }

                result.append(" " + HTMLUtil.escapeHtml4(parameterKey) + "=\"" + value + "\"");
            }
        }

        return result.toString();
    }
}
