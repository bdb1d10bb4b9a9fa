/*
 * Sends each macro to at most one replacer, looked up by its lower-cased name in a table built
 * once in the constructor. Names match case-insensitively because keys are lowered when a replacer
 * is registered and the incoming name is lowered at lookup. A macro with no registered replacer is
 * written back as storage format through the given content service and conversion context, so
 * unknown macros are kept and not lost.
 */
package com.k15t.scroll.confluence.core.macro.replacer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class DelegatingMacroDefinitionReplacer implements MacroDefinitionReplacer {

    private final XhtmlContent xhtmlContent;
    private final ConversionContext conversionContext;

    private final Map<String, AbstractMacroReplacer> replacers;

    public DelegatingMacroDefinitionReplacer(List<AbstractMacroReplacer> replacers, XhtmlContent xhtmlContent,
        ConversionContext conversionContext) {

        this.xhtmlContent = xhtmlContent;
        this.conversionContext = conversionContext;
        this.replacers = new HashMap<>();
        for (AbstractMacroReplacer replacer : replacers) {
            String macroName = replacer.getMacroName().toLowerCase();
            // Two replacers whose names differ only in case collide here, for example 'Info' and
            // 'info', and Validate throws IllegalArgumentException, which stops construction.
            Validate.isTrue(!this.replacers.containsKey(macroName), "Cannot have multiple replacers for macro '%s'.",
                macroName);
            this.replacers.put(macroName, replacer);
        }
    }

    public String replace(MacroDefinition macroDefinition) throws XhtmlException {
        if (macroDefinition == null) {
            return null;
        }
        AbstractMacroReplacer replacer = this.replacers.get(macroDefinition.getName().toLowerCase());
        if (replacer != null) {
            return replacer.replace(macroDefinition);
        } else {
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
        }
    }

}
