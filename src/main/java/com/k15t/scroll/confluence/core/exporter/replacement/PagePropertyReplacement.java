/*
 * Renders a value from the page-properties data of the page being exported. The value is chosen by
 * the key in the expression's parentheses and can be narrowed by a macro ID after a comma.
 * toElement gets a PagePropertyContextItem for the page ID; these items are cached per page in a
 * map stored on the current HTTP request, so repeated replacements within one request reuse them.
 * Without a request, a fresh item is built on each call. The value found becomes the XHTML body of
 * a cloned page, which buildPageAndFixHeadings renders.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.k15t.scroll.confluence.services.exporter.impl.PagePropertyContextItem;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

@SuppressWarnings("UnusedDeclaration")
public class PagePropertyReplacement extends AbstractPageBuildingReplacement {

    /**
     * Name of the request attribute holding the cache; prefixed with the class name to keep it
     * apart from attributes set by other code.
     */
    private static final String CACHE_KEY = PagePropertyReplacement.class.getName() + ":properties-cache";
    private static final Logger logger = LoggerFactory.getLogger(PagePropertyReplacement.class);

    @Autowired
    private PageManager pageManager;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        // Items are cached per page ID, so different pages exported within one request each get
        // their own item.
        PagePropertyContextItem delegate = getCachedPageProperties(Long.parseLong(context.getPage()
                .getPageId()));

        final AbstractPage page = pageManager.getAbstractPage(Long.parseLong(context.getPage().getPageId()));

        final String key = StringUtils.substringBetween((String) params.get("expression"), "(", ")");

        final String value;
        // Example: "(Owner,abc)" looks up key "Owner" in macro "abc", while "(Owner)" uses the key
        // alone. Only the first comma splits the text.
        if (StringUtils.contains(key, ",")) {
            final String metadataKey = StringUtils.substringBefore(key, ",");
            final String macroId = StringUtils.substringAfter(key, ",");

            value = delegate.from(metadataKey, macroId);
        } else {
            value = delegate.from(key);
        }

        return this.build(page, value, context);
    }

    private PagePropertyContextItem getCachedPageProperties(long pageId) {
        // StaticHttpContext gives the request bound to the current thread; code running outside an
        // HTTP request sees null here.
        final HttpServletRequest request = new StaticHttpContext().getRequest();

        if (request == null) {
            logger.warn("No request found, could not cache page properties.");
            return createPagePropertyContextItem(pageId);
        }

        @SuppressWarnings("unchecked")
        Map<String, PagePropertyContextItem> propertiesCache = (Map<String, PagePropertyContextItem>) request
                .getAttribute(CACHE_KEY);
        // The map is created on first use and stored on the request, so cached items last only as
        // long as that request.
        if (propertiesCache == null) {
            propertiesCache = new HashMap<>();
            request.setAttribute(CACHE_KEY, propertiesCache);
        }

        // Keys carry a "properties-" prefix, so page 42 is stored under "properties-42".
        PagePropertyContextItem result = propertiesCache.get("properties-" + pageId);
        if (result == null) {
            logger.debug("Creating page properties instance for page with id " + pageId + ".");
            result = createPagePropertyContextItem(pageId);
            propertiesCache.put("properties-" + pageId, result);
        }
        return result;
    }

    /**
     * The item is created with new, so its dependencies come only from these two calls. Autowiring
     * runs before initialization so that init callbacks see the injected fields. The bean name
     * passed is always "pagePropertyContextItem".
     */
    private PagePropertyContextItem createPagePropertyContextItem(final long pageId) {
        final PagePropertyContextItem contextItem = new PagePropertyContextItem(pageId);
        beanFactory.autowireBean(contextItem);
        beanFactory.initializeBean(contextItem, "pagePropertyContextItem");
        return contextItem;
    }

    private Element build(AbstractPage page, String metadataValue, ReplacementContext context) throws
            ReplacementException {
        AbstractPage metadataPage = null;
        try {
            metadataPage = (AbstractPage) page.clone();
        } catch (CloneNotSupportedException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Can't clone page for metadata resolution");
            }
        }
        metadataPage.setBodyAsString(metadataValue);
        final BodyContent bodyContent = metadataPage.getBodyContent();
        // XHTML here, unlike the wiki body used for plain metadata, so the property value is
        // rendered as XHTML markup.
        bodyContent.setBodyType(BodyType.XHTML);
        metadataPage.setBodyContent(bodyContent);

        return super.buildPageAndFixHeadings(metadataPage, context);
    }
}
