package com.k15t.scroll.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

/**
 * Rewrites the macros in storage format through XhtmlContent. Both methods go through the host's
 * replacer pass, so an updater that returns null removes its macro from the result.
 */
public final class ListImplementingHashSet {

    private ListImplementingHashSet() {
    }

    /**
     * Each macro is replaced by the storage format of what the updater returns, or by nothing when
     * it returns null.
     */
    public static String updateMacroDefinitions(final XhtmlContent xhtmlContent, String storage,
            final ConversionContext conversionContext, final MacroDefinitionUpdater updater) throws XhtmlException {
        return xhtmlContent.replaceMacroDefinitionsWithString(storage, conversionContext, new MacroDefinitionReplacer() {
            @Override
            public String replace(MacroDefinition macroDefinition) throws XhtmlException {
                MacroDefinition updated = updater.update(macroDefinition);
                return updated != null ? xhtmlContent.convertMacroDefinitionToStorage(updated, conversionContext) : "";
            }
        });
    }

    public static String replaceMacroDefinitionsWithString(XhtmlContent xhtmlContent, String storage,
            ConversionContext conversionContext, MacroDefinitionReplacer replacer) throws XhtmlException {
        return xhtmlContent.replaceMacroDefinitionsWithString(storage, conversionContext, replacer);
    }
}
