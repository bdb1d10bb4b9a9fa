package com.k15t.scroll.confluence.integration.versions;

import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.integration.versions.impl.ScrollVersionsPageSelectionStrategy;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.core.builder.SimpleSource;
import com.k15t.scroll.core.builder.Source;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Sets up an export for Scroll Versions coordinates: the page tree comes from Scroll Versions, and
 * the version, variant and language go into the processing context. Created per export and
 * autowired by its creator.
 */
public class ScrollVersionsAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ScrollVersionsAdapter.class);

    @Autowired
    private ScrollVersionsConnector scrollVersionsConnector;

    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;


    /**
     * Only the parts the coordinates carry are loaded; the others stay null in the context.
     */
    public void setupScrollVersionsContext(DefaultConfluenceScrollProcessingContext context, String spaceKey,
                                           ScrollVersionsCoordinates coordinates) throws IOException {
        logger.debug("Setting up Scroll Versions context for {}.", coordinates);
        if (coordinates.hasVersionId()) {
            context.setScrollVersionsVersion(scrollVersionsConnector.getVersion(spaceKey, coordinates.getVersionId()));
        }
        if (coordinates.hasVariantId()) {
            context.setScrollVersionsVariant(scrollVersionsConnector.getVariant(spaceKey, coordinates.getVariantId()));
        }
        if (coordinates.hasLanguageKey()) {
            context.setScrollVersionsLanguage(scrollVersionsConnector.getLanguage(spaceKey, coordinates.getLanguageKey()));
        }
    }

    /**
     * The scheme's page selection strategy is wrapped, so Scroll Versions selects the pages with it.
     * The wrapper replaces the strategy in the context.
     */
    public Source createScrollVersionsSourceTree(DefaultConfluenceScrollProcessingContext context,
                                                 ScrollVersionsCoordinates coordinates, ExportScheme exportScheme) {
        ScrollVersionsPageSelectionStrategy strategy =
                new ScrollVersionsPageSelectionStrategy(coordinates, exportScheme.getPageSelectionStrategy());
        autowireCapableBeanFactory.autowireBean(strategy);
        context.setPageSelectionStrategy(strategy);
        return strategy.getPageTree(new SimpleSource(String.valueOf(coordinates.getConfluencePageId()), null));
    }
}
