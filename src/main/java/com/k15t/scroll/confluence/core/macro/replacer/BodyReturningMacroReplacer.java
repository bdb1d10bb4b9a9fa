/*
 * Replaces a macro whose name matches, ignoring case, with its raw body text, so the macro wrapper
 * is dropped and only its contents stay; any other macro is written back through the inherited
 * storage conversion.
 */
package com.k15t.scroll.confluence.core.macro.replacer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

/**
 * Replacer that returns the body of the matched macro.
 */

public class BodyReturningMacroReplacer extends AbstractMacroReplacer {

    public BodyReturningMacroReplacer(String macroName, XhtmlContent xhtmlContent,
                                      ConversionContext conversionContext) {
        super(macroName, xhtmlContent, conversionContext);
    }

    @Override
    protected String replaceMatched(MacroDefinition macroDefinition) throws XhtmlException {
        // The body is returned exactly as stored, with no rendering or escaping applied.
        return macroDefinition.getBodyText();
    }
}
