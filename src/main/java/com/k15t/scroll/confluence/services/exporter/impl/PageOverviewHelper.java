/*
 * Walks a Source tree once, on the first call of either getter, and builds one DelegatingPage for
 * each source whose id resolves to a page. The pages are kept both in visit order and in a map
 * keyed by the source id, and both getters return these same collections afterwards.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.core.builder.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class PageOverviewHelper {

    @Autowired
    private PageManager pageManager;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    // the given content tree from Scroll core lib
    private final Source sourceTree;

    private boolean initialized = false;

    private final Map<String, DelegatingPage> exportedPages = new HashMap<>();

    private final List<DelegatingPage> pageOverviewList = new ArrayList<>();


    public PageOverviewHelper(Source sourceTree) {
        this.sourceTree = sourceTree;
    }

    /**
     * @return information about all exported pages
     */
    public List<DelegatingPage> getExportedPages() {
        initIfNeeded();
        return pageOverviewList;
    }

    /**
     * @param id {@link String} the pageId
     * @return full information about one exported page by its ID
     */
    public DelegatingPage getExportedPage(String id) {
        initIfNeeded();
        return exportedPages.get(id);
    }

    private void initIfNeeded() {
        if (!initialized) {
            visitRecursively(sourceTree);
            initialized = true;
        }
    }

    private void visitRecursively(Source root) {
        // The id must parse as a long, otherwise NumberFormatException. A missing page ends that
        // branch, so none of its children are visited.
        Page page = pageManager.getPage(Long.parseLong(root.getId()));
        if (page == null) {
            return;
        }
        DelegatingPage delegatingPage = createDelegatingPage(root, page);

        // Pre-order: a parent is listed before its children. A repeated id adds a second list
        // entry while the map keeps the last one.
        pageOverviewList.add(delegatingPage);
        exportedPages.put(root.getId(), delegatingPage);

        for (Source child : root.getChildren()) {
            visitRecursively(child);
        }
    }

    private DelegatingPage createDelegatingPage(Source root, Page page) {
        DelegatingPage delegatingPage = new DelegatingPage(page, root);
        // Fills the @Autowired services and runs initialization callbacks; the lazy DelegatingPage
        // methods rely on these services.
        beanFactory.autowireBean(delegatingPage);
        beanFactory.initializeBean(delegatingPage, "delegatingPage");
        return delegatingPage;
    }

}
