// Stand-in for the host's (Confluence's) API: the XHTML macro manager.
package com.atlassian.confluence.macro.xhtml;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory macro registry: XHTML macros, and wiki (v2) macros served as XHTML macros. An XHTML macro wins over a
 * wiki macro of the same name.
 */
public class DefaultMacroManager implements MacroManager {

    private final Map<String, Macro> macros = new ConcurrentHashMap<String, Macro>();
    private final Map<String, Macro> wikiMacros = new ConcurrentHashMap<String, Macro>();

    @Override
    public Macro getMacroByName(String macroName) {
        if (macroName == null) {
            return null;
        }
        Macro macro = macros.get(macroName);
        return macro != null ? macro : wikiMacros.get(macroName);
    }

    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    public void registerWikiMacro(String name, com.atlassian.renderer.v2.macro.Macro macro) {
        wikiMacros.put(name, new WikiMacro(macro));
    }

    /**
     * Executes a wiki macro with the page context of the conversion; a body makes it a rich-text macro.
     */
    private static class WikiMacro implements Macro {

        private final com.atlassian.renderer.v2.macro.Macro macro;

        WikiMacro(com.atlassian.renderer.v2.macro.Macro macro) {
            this.macro = macro;
        }

        @Override
        public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {
            try {
                return macro.execute(parameters, body, conversionContext.getPageContext());
            } catch (MacroException e) {
                throw new MacroExecutionException(e.getMessage(), e);
            }
        }

        @Override
        public BodyType getBodyType() {
            return macro.hasBody() ? BodyType.RICH_TEXT : BodyType.NONE;
        }

        @Override
        public OutputType getOutputType() {
            return macro.isInline() ? OutputType.INLINE : OutputType.BLOCK;
        }
    }
}
