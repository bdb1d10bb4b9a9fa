// Stand-in for the host's (Confluence's) API: the wiki renderer component that executes macros.
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.v2.macro.MacroManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes the wiki macros of a text: {name:default|key=value}body{name}. A macro with a body gets it rendered in the
 * macro's body render mode; unknown macros stay as they are, failing ones become an error span.
 */
public class MacroRendererComponent implements RendererComponent {

    /**
     * A backslash before the brace does not stop a tag from matching here, unlike the wiki
     * renderer, where it escapes the macro.
     */
    private static final Pattern MACRO_TAG = Pattern.compile("\\{([\\w-]+)(?::([^}]*))?\\}");

    private final MacroManager macroManager;
    private final SubRenderer subRenderer;

    public MacroRendererComponent(MacroManager macroManager, SubRenderer subRenderer) {
        this.macroManager = macroManager;
        this.subRenderer = subRenderer;
    }

    public SubRenderer getSubRenderer() {
        return subRenderer;
    }

    @Override
    public boolean shouldRender(RenderMode renderMode) {
        return renderMode.renderMacros();
    }

    @Override
    public String render(String wiki, RenderContext renderContext) {
        StringBuilder out = new StringBuilder();
        Matcher tag = MACRO_TAG.matcher(wiki);
        int pos = 0;
        while (tag.find(pos)) {
            String name = tag.group(1);
            Macro macro = macroManager.getEnabledMacro(name);
            // Unknown macros stay as written here, while the wiki renderer shows an "Unknown
            // macro" error in their place.
            if (macro == null) {
                out.append(wiki, pos, tag.end());
                pos = tag.end();
                continue;
            }
            out.append(wiki, pos, tag.start());
            pos = tag.end();
            String body = "";
            int close = macro.hasBody() ? wiki.indexOf("{" + name + "}", pos) : -1;
            if (close >= 0) {
                body = subRenderer.render(wiki.substring(pos, close), renderContext, macro.getBodyRenderMode());
                pos = close + name.length() + 2;
            }
            try {
                out.append(macro.execute(parameters(tag.group(2)), body, renderContext));
            } catch (MacroException e) {
                out.append("<span class=\"error\">").append(name).append(": ").append(e.getMessage()).append("</span>");
            }
        }
        return out.append(wiki.substring(pos)).toString();
    }

    /** Named parameters by name, positional ones by their index ("0", "1", ...). */
    private static Map<String, String> parameters(String text) {
        Map<String, String> parameters = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            String[] parts = text.split("\\|");
            for (int i = 0; i < parts.length; i++) {
                int equals = parts[i].indexOf('=');
                if (equals > 0) {
                    parameters.put(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1).trim());
                } else {
                    parameters.put(String.valueOf(i), parts[i].trim());
                }
            }
        }
        return parameters;
    }
}
