/*
 * Adapts the remote page-tree fetch into the page selection strategy hierarchy. It is constructed
 * with export coordinates and the strategy the user selected, and getPageTreeImpl passes both to
 * the connector, which sends the selected strategy's ID and properties with its request and
 * returns the finished tree. The local root source is null and the local permission check always
 * passes; export permission is instead checked per page by the connector while converting the
 * tree.
 */
package com.k15t.scroll.confluence.integration.versions.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsConnector;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.plugins.pageselection.AbstractPageSelectionStrategy;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects all pages from the Scroll Versions REST Endpoint.
 */
public class ScrollVersionsPageSelectionStrategy extends AbstractPageSelectionStrategy {

    @Autowired
    private ScrollVersionsConnector scrollVersionsConnector;

    private final ScrollVersionsCoordinates scrollVersionsCoordinates;

    private final PageSelectionStrategy selectedPageSelectionStrategy;


    public ScrollVersionsPageSelectionStrategy(ScrollVersionsCoordinates scrollVersionsCoordinates,
                                               PageSelectionStrategy selectedPageSelectionStrategy) {
        setTypeIdentifier("scroll-versions-page-selection-strategy");
        this.scrollVersionsCoordinates = scrollVersionsCoordinates;
        this.selectedPageSelectionStrategy = selectedPageSelectionStrategy;
    }

    @Override
    protected Source getPageTreeImpl(Source rootSource) {
        try {
            return scrollVersionsConnector.getSourceTree(scrollVersionsCoordinates, selectedPageSelectionStrategy);
        }
        catch (IOException e) {
            throw new RuntimeException("Error when connecting with Scroll Versions.", e);
        }
    }

    @Override
    protected Source createRootSource(AbstractPage page) {
        // Returns null because the whole tree, root included, comes from the connector in
        // getPageTreeImpl.
        return null;
    }

    @Override
    protected boolean hasExportPermissions(AbstractPage page) {
        return true;
    }

    public PageSelectionStrategy getSelectedPageSelectionStrategy() {
        return selectedPageSelectionStrategy;
    }
}
