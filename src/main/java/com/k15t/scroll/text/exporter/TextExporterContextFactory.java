/*
 * Builds the replacement context map for one export step by creating a ConfluenceContextAdapter
 * from the exporter, source, processing context and page builder. The adapter is handed to the
 * Spring bean factory before its context items are read, so the items can rely on injected
 * dependencies.
 */
package com.k15t.scroll.text.exporter;

import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.exporter.ExporterContextFactory;
import com.k15t.scroll.core.extension.exporter.PersistableExporter;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class TextExporterContextFactory implements ExporterContextFactory {

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @Override
    public Map<String, Object> createContext(final PersistableExporter exporter,
                                             final Source source,
                                             final ScrollProcessingContext scrollContext,
                                             final PageBuilder builder) {

        ConfluenceContextAdapter confluenceContextAdapter = new ConfluenceContextAdapter(scrollContext, builder, source, exporter);

        // Autowiring has to come before initializeBean, so that init callbacks and post-processors
        // run on an adapter whose dependencies are already set. Skipping either call leaves the
        // adapter without injected collaborators.
        beanFactory.autowireBean(confluenceContextAdapter);
        beanFactory.initializeBean(confluenceContextAdapter, "confluenceContextAdapter");

        return confluenceContextAdapter.getContextItemsForReplacements();
    }
}
