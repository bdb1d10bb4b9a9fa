package com.k15t.scroll.confluence.core.macro.replacer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import org.apache.commons.lang3.StringUtils;

/**
 * An abstract implementation for simple {@link MacroDefinitionReplacer}s. This replacer only replaces exact matches of
 * the passed macro name.
 */

public abstract class AbstractMacroReplacer implements MacroDefinitionReplacer {

    private final String macroName;
    private final XhtmlContent xhtmlContent;
    private final ConversionContext conversionContext;

    /**
     * Package-private, so only replacers in this package can extend this class.
     */
    AbstractMacroReplacer(String macroName, XhtmlContent xhtmlContent, ConversionContext conversionContext) {
        this.macroName = macroName;
        this.xhtmlContent = xhtmlContent;
        this.conversionContext = conversionContext;
    }

    /**
     * Called when this replacer is responsible for replacing this macro.
     *
     * @param macroDefinition The macro itself.
     * @return The string for replacing the macro.
     * @throws XhtmlException If there is a problem rendering the {@code macroDefinition}.
     */
    protected abstract String replaceMatched(MacroDefinition macroDefinition) throws XhtmlException;

    /**
     * The name match ignores case, so "Code" and "code" both go to replaceMatched. Any other macro
     * is converted back to storage format through xhtmlContent, so the replacer can run over
     * content that holds other macros.
     */
    public String replace(MacroDefinition macroDefinition) throws XhtmlException {
        if (StringUtils.equalsIgnoreCase(macroName, macroDefinition.getName())) {
            return replaceMatched(macroDefinition);
        } else {
            return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
        }
    }

    public String getMacroName() {
        return macroName;
    }
}
