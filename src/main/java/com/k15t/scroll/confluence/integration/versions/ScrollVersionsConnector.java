package com.k15t.scroll.confluence.integration.versions;

import com.k15t.scroll.confluence.services.system.IllegalSystemStateException;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import java.io.IOException;

/**
 * Reads page trees, versions, variants and languages from Scroll Versions, and tells whether a
 * compatible Scroll Versions is installed.
 */
public interface ScrollVersionsConnector {

    Source getSourceTree(ScrollVersionsCoordinates scrollVersionsCoordinates, PageSelectionStrategy pageSelectionStrategy)
            throws IOException;

    Version getVersion(String spaceKey, String versionId) throws IOException;

    Variant getVariant(String spaceKey, String variantId) throws IOException;

    Language getLanguage(String spaceKey, String languageKey) throws IOException;

    boolean isCompatibleScrollVersionsAvailable();

    /**
     * @throws IllegalSystemStateException if no compatible Scroll Versions is available or this
     *         Confluence cannot export Scroll Versions spaces
     */
    void performCompatibilityCheck() throws IllegalSystemStateException;

}
