package com.k15t.scroll.confluence.plugins.pageselection.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.confluence.plugins.pageselection.AbstractPageSelectionStrategy;
import com.k15t.scroll.core.builder.Source;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Selects all children of the given page and current page as well.
 *
 * 选择 给定页面 和其子页面
 */
public class AllDescendantsPageSelectionStrategy extends AbstractPageSelectionStrategy {

    private static final Logger logger = LoggerFactory.getLogger(AllDescendantsPageSelectionStrategy.class);

    @Autowired
    private PageManager pageManager;

    /**
     * Creates a page tree for the given root source, selects all descendants for the given root page.
     *
     * @param rootSource the source root
     * @return a complete source tree with all descendants
     */
    @Override
    protected Source getPageTreeImpl(Source rootSource) {
        //根节点
        return this.buildSourceTree(rootSource);
    }

    /**
     * Iterates through all descendants and refreshes the source tree with actual hierarchy and all the selected pages.
     *
     * @param rootSource the current parent source.
     */
    private Source buildSourceTree(Source rootSource) {
        //根节点页面
        AbstractPage page = this.pageManager.getAbstractPage(Long.parseLong(rootSource.getId()));

        //如果根节点页面是 Page
        if (page instanceof Page) {

            //遍历子页面
            Page currentPage = (Page) page;
            // The order returned here becomes the order of the children in the export.
            Collection<Page> children = currentPage.getSortedChildren();


            // A child without export permission is skipped along with its whole subtree, so none
            // of its descendants are ever visited.
            for (Page child : children) {
                //如果有权限
                if (this.hasExportPermissions(child)) {
                    //构建当前页面的子页面
                    rootSource.addChild(this.buildSourceTree(this.createSource(child)));
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No export permissions for page '" + child.getTitle() + "'.");
                    }
                }
            }
        }

        // Returns the same instance it was given, now with children attached. A root that is not a
        // Page gets no children.
        return rootSource;
    }
}
