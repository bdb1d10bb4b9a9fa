// Stand-in for the host's (Confluence's) API: the service that works on storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

/**
 * Finds, updates, replaces and renders the macros of storage-format XHTML, and renders storage format to view HTML.
 */
public interface XhtmlContent {

    void handleMacroDefinitions(String storage, ConversionContext conversionContext, MacroDefinitionHandler handler)
        throws XhtmlException;

    String updateMacroDefinitions(String storage, ConversionContext conversionContext, MacroDefinitionUpdater updater)
        throws XhtmlException;

    String replaceMacroDefinitionsWithString(String storage, ConversionContext conversionContext,
        MacroDefinitionReplacer replacer) throws XhtmlException;

    String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext conversionContext)
        throws XhtmlException;

    String convertMacroDefinitionToView(MacroDefinition macroDefinition, ConversionContext conversionContext)
        throws XhtmlException;

    String convertStorageToView(String storage, ConversionContext conversionContext)
        throws XMLStreamException, XhtmlException;
}
