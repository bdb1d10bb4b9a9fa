package com.k15t.scroll.confluence.integration.versions;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.util.ScrollPageUtil;
import com.k15t.scroll.core.builder.Source;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Exports a page that Scroll Versions manages, when no version, variant or language is given: the
 * page tree then comes from Scroll Versions for the page alone.
 */
@Component
public class SimpleScmIntegrationAdapter {

    @Autowired
    private ScrollVersionsConnector scrollVersionsConnector;

    @Autowired
    private PageManager pageManager;

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;


    /**
     * True when a compatible Scroll Versions is installed and the page carries a Scroll Versions
     * page key.
     */
    public boolean shouldUseSimpleScmIntegration(long pageId) {
        if (!scrollVersionsConnector.isCompatibleScrollVersionsAvailable()) {
            return false;
        }
        AbstractPage page = pageManager.getAbstractPage(pageId);
        return page != null && StringUtils.isNotBlank(ScrollPageUtil.getScrollPageKey(contentPropertyManager, page));
    }

    public Source createSimpleScmIntegrationSourceTree(DefaultConfluenceScrollProcessingContext context, long pageId,
                                                       ExportScheme exportScheme) {
        ScrollVersionsAdapter adapter = new ScrollVersionsAdapter();
        autowireCapableBeanFactory.autowireBean(adapter);
        return adapter.createScrollVersionsSourceTree(context, new ScrollVersionsCoordinates(pageId, null, null, null),
                exportScheme);
    }
}
