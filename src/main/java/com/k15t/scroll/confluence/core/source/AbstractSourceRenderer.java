/*
 * Base for the Confluence source renderers. render returns sources that are already rendered as
 * they are, sends ConfluenceSource instances to the subclass's renderImpl, and rejects every other
 * type. Subclasses produce an HTML fragment and call getRenderedSource. That method moves stray
 * nested lists into list items, wraps the fragment in html and body tags and parses it with
 * TagSoup into a JDOM document. It then builds a DefaultRenderedSource from the source's metadata
 * and the root element.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.pages.PageManager;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.source.DefaultRenderedSource;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.source.SourceRenderer;
import com.k15t.scroll.core.source.SourceRendererContext;
import com.k15t.scroll.core.source.SourceRendererException;
import com.k15t.scroll.core.util.TagsoupUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSourceRenderer implements SourceRenderer {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSourceRenderer.class);

    /**
     * Context parameter marking that the page / blog post is rendered in Scroll mode.
     */
    public static final String SCROLL_MODE_CTX_KEY = "scroll-mode";

    private static final String UL_TAG = "<ul>";

    private static final String OL_TAG = "<ol>";

    /**
     * Matches a closing li followed only by whitespace and then an opening ul, that is, a nested
     * list placed between items instead of inside one.
     */
    private static final Pattern closingLiBeforeOpeningNestedUlList = Pattern.compile("</li>\\s*<ul>");

    private static final Pattern closingLiBeforeOpeningNestedOlList = Pattern.compile("</li>\\s*<ol>");


    @Autowired
    protected PageManager pageManager;


    @Override
    public RenderedSource render(Source source, SourceRendererContext sourceRendererContext) throws SourceRendererException {
        // The RenderedSource check comes first, so an object that is both a RenderedSource and a
        // ConfluenceSource is returned unchanged.
        if (source instanceof RenderedSource) {
            return (RenderedSource) source;
        } else if (source instanceof ConfluenceSource) {
            return renderImpl(source, sourceRendererContext);
        } else {
            throw new IllegalArgumentException("AbstractConfluenceSourceRenderer only accepts ConfluenceSource as input");
        }
    }

    protected abstract RenderedSource renderImpl(Source source, SourceRendererContext sourceRendererContext) throws SourceRendererException;

    /**
     * Id, title, display title and properties are taken from the source. JDOM and IO failures
     * during parsing are rethrown as IllegalStateException.
     */
    protected RenderedSource getRenderedSource(String html, Source source) throws IllegalStateException {
        html = correctNestedListsNotContainedInListElements(html);
        try {
            logger.debug("Parsing source HTML to document.");
            // The fragment may contain several top-level elements, so it is wrapped to parse as a
            // single document.
            final Document doc = TagsoupUtil.getCleanHtmlDoc(new StringReader("<html><body>" + html + "</body></html>"));
            logger.debug("Parsing to document finished.");

            return new DefaultRenderedSource(source.getId(), source.getTitle(), source.getDisplayTitle(), source.getProperties(),
                doc.getRootElement());
        } catch (JDOMException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Each match is replaced by just the opening tag, which drops the closing li and moves the
     * list into the preceding item. For example, "<li>a</li> <ul><li>b</li></ul>" becomes
     * "<li>a<ul><li>b</li></ul>". The ul pass runs first and the ol pass works on its output.
     */
    private String correctNestedListsNotContainedInListElements(String html) {
        Matcher matcher = closingLiBeforeOpeningNestedUlList.matcher(html);
        String changedHtml = matcher.replaceAll(UL_TAG);
        matcher = closingLiBeforeOpeningNestedOlList.matcher(changedHtml);
        return matcher.replaceAll(OL_TAG);
    }

}
