package com.k15t.scroll.confluence.plugins.pageselection.impl;

import com.k15t.scroll.confluence.plugins.pageselection.AbstractPageSelectionStrategy;
import com.k15t.scroll.core.builder.Source;

/**
 * Only the current page will be exported.
 *
 * 只有当前页面,即根节点会被 Export
 */
public class PageOnlyPageSelectionStrategy extends AbstractPageSelectionStrategy {

    /**
     * Only the basic root source will be used.
     *
     * @param rootSource the source root
     * @return a complete source tree with only one item
     */
    @Override
    protected Source getPageTreeImpl(Source rootSource) {
        // No children are added, so only the root's id ends up in selectedPages.
        return rootSource;
    }
}
