/*
 * Renders a page's metadata text property, chosen by the key inside the expression's parentheses,
 * as exported content. toElement loads the current page and reads the property "metadata." plus
 * the key; if the page has no value, it reads the same property from the space description of the
 * page's latest version. build copies the page, gives the copy that text as a wiki-markup body and
 * passes it to buildPageAndFixHeadings from the base class.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnusedDeclaration")
public class MetadataReplacement extends AbstractPageBuildingReplacement {

    private static final Logger logger = LoggerFactory.getLogger(MetadataReplacement.class);
    /**
     * Prefix joined to the requested key to form the property name, so "(author)" reads
     * "metadata.author".
     */
    private static final String METADATA = "metadata.";

    @Autowired
    private PageManager pageManager;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(context.getPage().getPageId()));

        // Takes the text between the first "(" and the next ")". Without brackets the result is
        // null, which yields the property name "metadata.null".
        String key = StringUtils.substringBetween((String) params.get("expression"), "(", ")");

        String value = contentPropertyManager.getTextProperty(page, METADATA + key);

        // Page-level values take precedence; the space description is consulted only when the page
        // has no value for the key.
        if (value == null) {
            value = contentPropertyManager.getTextProperty(page.getLatestVersion().getSpace().getDescription(),
                    METADATA + key);
        }

        return build(page, value, context);
    }

    /**
     * Works on a clone, so the body change is made on a copy rather than on the loaded page.
     */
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
        BodyContent bodyContent = metadataPage.getBodyContent();
        // The body type is set to wiki markup so that the property value is rendered as wiki text.
        bodyContent.setBodyType(BodyType.WIKI);
        metadataPage.setBodyContent(bodyContent);

        return super.buildPageAndFixHeadings(metadataPage, context);
    }

}
