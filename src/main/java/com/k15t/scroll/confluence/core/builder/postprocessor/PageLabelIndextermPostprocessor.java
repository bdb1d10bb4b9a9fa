package com.k15t.scroll.confluence.core.builder.postprocessor;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.postprocessor.AbstractPostProcessor;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.annotation.IndextermAnnotation;
import com.k15t.scroll.core.model.divisions.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds an IndextermAnnotation for each global label of the page, using the display title of the page's source as
 * topic and the slash separated fragments of the label as keywords.
 */
public class PageLabelIndextermPostprocessor extends AbstractPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(PageLabelIndextermPostprocessor.class);

    private PageManager pageManager;

    @Override
    public void process(ScrollProcessingContext context, Element element) {
        // Uses the element itself if it is a page, otherwise its enclosing page. Elements outside
        // any page get no index terms.
        Page pageElement = (element instanceof Page) ? (Page) element : element.getParentPage();
        if (pageElement == null) {
            return;
        }

        Source source = context.getSourceMap().get(pageElement.getPageId());
        if (source == null) {
            logger.debug("No source for page element. Ignoring labels.");
            return;
        }

        // The page ID must be numeric; otherwise parseLong throws NumberFormatException.
        AbstractPage page = pageManager.getAbstractPage(Long.parseLong(pageElement.getPageId()));
        if (page == null) {
            logger.error("Could not find Confluence page for page element with page ID = {}. Ignoring labels.",
                    pageElement.getPageId());
            return;
        }

        for (Label label : page.getLabels()) {
            // Labels in any namespace other than global are skipped.
            if (!Namespace.GLOBAL.equals(label.getNamespace())) {
                continue;
            }

            List<String> keywords = new ArrayList<String>();
            // split drops empty fragments, so "a//b" yields two keywords, "A" and "B".
            for (String fragment : StringUtils.split(label.getDisplayTitle(), "/")) {
                keywords.add(convertLabel(fragment));
            }
            String topicTitle = source.getDisplayTitle();
            IndextermAnnotation annotation = new IndextermAnnotation(topicTitle, keywords.toArray(new String[keywords
                    .size()]));
            annotation.setSignificance("normal");

            // One annotation is added per label, always on the page element, even when a child
            // element was passed in.
            pageElement.addAnnotation(annotation);
        }
    }

    /**
     * Replaces all minus and underscore in label names with spaces and capitalizes the first letter of each word. If a
     * minus or underscore is prefixed by a backslash \, the minus or underscore is not replaced but the backslash is
     * removed. <p> Example:
     * <code>foo-bar_cu\_te</code>will be converted to <code>Foo Bar Cu_Te</code>
     *
     * @param label the label name
     * @return the converted label name
     */
    private String convertLabel(String label) {
        // Unescaped "-" and "_" become spaces. Escaped ones keep their backslash until the final
        // step.
        String result = label.replaceAll("(?<!\\\\)[-_]", " ");
        // Capitalising after "_" too makes "cu\_te" become "Cu\_Te".
        result = WordUtils.capitalize(result, new char[] { ' ', '-', '_' });

        // A backslash followed by a lowercase letter, after a letter or digit, is upper-cased.
        // Because appendReplacement treats the backslash as an escape, "ab\c" becomes "abC".
        Matcher m = Pattern.compile("(?<=[a-zA-Z0-9])(\\\\[a-z])").matcher(result);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String upperCase = m.group(1).toUpperCase();
            m.appendReplacement(buffer, upperCase);
        }

        m.appendTail(buffer);

        // Removes the backslashes that remain, so "Cu\_Te" ends as "Cu_Te".
        return StringUtils.replace(buffer.toString(), "\\", "");
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public PageManager getPageManager() {
        return pageManager;
    }
}
