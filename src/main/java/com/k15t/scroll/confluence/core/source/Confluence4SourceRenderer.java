/*
 * Renders a page for Scroll according to its body type. Wiki bodies go with their stored text to
 * the Confluence 3 renderer. XHTML storage bodies go through the view renderer with a pdf page
 * context and a ConversionContext that carries the Scroll flag and the SourceRendererContext,
 * while ScrollRenderContext is set for the length of the call. Non-breaking spaces in the
 * resulting HTML become plain spaces before getRenderedSource parses it.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.source.SourceRendererContext;
import com.k15t.scroll.core.source.SourceRendererException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("deprecation")
@Component
public class Confluence4SourceRenderer extends AbstractSourceRenderer {

    private static final Logger logger = LoggerFactory.getLogger(Confluence4SourceRenderer.class);

    /**
     * Key under which the SourceRendererContext is stored in the ConversionContext for code in the
     * render chain.
     */
    public static final String SOURCE_RENDER_CONTEXT_CTX_KEY = "scroll-render-context";

    @Autowired
    private transient Renderer viewRenderer;

    @Autowired
    private transient Confluence3SourceRenderer confluence3SourceRenderer;


    @Override
    public RenderedSource renderImpl(Source source, SourceRendererContext sourceRendererContext) throws SourceRendererException {
        // The source id must be a decimal page id; parseLong throws NumberFormatException
        // otherwise.
        AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(source.getId()));
        return render(abstractPage, source, sourceRendererContext);
    }

    public RenderedSource render(AbstractPage abstractPage, Source source, SourceRendererContext sourceRendererContext)
        throws SourceRendererException {

        BodyType bodyType = abstractPage.getBodyContent().getBodyType();
        if (BodyType.WIKI.equals(bodyType)) {
            return useWiki(abstractPage, source, sourceRendererContext);
        } else {
            if (BodyType.XHTML.equals(bodyType)) {
                return useXHTML(abstractPage, source, sourceRendererContext);
            } else {
                // Any other body type throws IllegalStateException, including null, which
                // String.valueOf prints as "null".
                throw new IllegalStateException(String.valueOf(bodyType) + " is not supported.");
            }
        }
    }


    private RenderedSource useWiki(AbstractPage abstractPage, Source source, SourceRendererContext sourceRendererContext) {
        final String wikiStorageFormat = abstractPage.getBodyContent().getBody();
        // The Confluence 3 renderer's protected four-argument render is reachable because both
        // classes share a package. The body text is passed directly, so that renderer's reflective
        // getContent lookup is not used.
        return confluence3SourceRenderer.render(abstractPage, source, sourceRendererContext, wikiStorageFormat);
    }

    private RenderedSource useXHTML(AbstractPage abstractPage, Source source, SourceRendererContext sourceRendererContext) {
        String xhtmlStorageFormat = abstractPage.getBodyContent().getBody();
        PageContext pageContext;
        // As in the wiki path, an older version takes its context from the latest version but
        // still renders its own body; it must implement Versioned.
        if (abstractPage.isLatestVersion()) {
            pageContext = abstractPage.toPageContext();
        } else {
            AbstractPage latestVersionOfAbstractPage = (AbstractPage) ((Versioned) abstractPage).getLatestVersion();
            pageContext = latestVersionOfAbstractPage.toPageContext();
        }

        pageContext.setOutputType("pdf");

        ConversionContext conversionContext = new DefaultConversionContext(pageContext);
        conversionContext.setProperty(SCROLL_MODE_CTX_KEY, true);
        conversionContext.setProperty(SOURCE_RENDER_CONTEXT_CTX_KEY, sourceRendererContext);

        // Set before rendering so that the transformers in the render chain see Scroll mode, and
        // cleared in finally even when rendering throws.
        ScrollRenderContext.setRenderedForScroll();
        ScrollRenderContext.setSourceRendererContext(sourceRendererContext);
        try {
            logger.debug("Calling render chain to convert storage format to HTML.");
            String htmlViewFormat = viewRenderer.render(xhtmlStorageFormat, conversionContext);
            logger.debug("Conversion to HTML finished.");

            // replacing non breaking spaces by normal spaces
            htmlViewFormat = StringUtils.replaceChars(htmlViewFormat, '\u00a0', ' ');

            return getRenderedSource(htmlViewFormat, source);
        } finally {
            ScrollRenderContext.destroy();
        }
    }

}
