/*
 * Renders a page's wiki markup into an HTML fragment for Scroll. The page is loaded by numeric id
 * and its wiki text is read by reflection. A page context taken from the latest version is marked
 * for Scroll mode with output type pdf. convertWikiToXHtml builds a table from macro name to
 * rendering strategy according to the SourceRendererContext flags, publishes it together with the
 * Scroll flag on ScrollRenderContext and runs the wiki renderer, clearing that state afterwards.
 * The four-argument render also serves wiki bodies for the Confluence 4 renderer.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.k15t.scroll.confluence.core.builder.macros.gliffy.GliffyMacro;
import com.k15t.scroll.confluence.core.builder.renderer.CopyParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.IgnoreMacroStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.MacroParameterFilterStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.MacroRenderingStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.MacroReplacementStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.NewParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.RemoveParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.ReturnMacroBodyStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.ReturnRenderedMacroBodyStrategy;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.confluence.core.macros.ScrollAnnotationMacro;
import com.k15t.scroll.confluence.core.macros.ScrollCodeMacro;
import com.k15t.scroll.confluence.core.macros.ScrollIndextermMacro;
import com.k15t.scroll.confluence.core.macros.ScrollPIMacro;
import com.k15t.scroll.confluence.core.macros.ScrollTitleMacro;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.source.SourceRendererContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("deprecation")
@Component
public class Confluence3SourceRenderer extends AbstractSourceRenderer {

    @Autowired
    private transient WikiStyleRenderer wikiStyleRenderer;


    @Override
    public RenderedSource renderImpl(Source source, SourceRendererContext sourceRendererContext) {
        // The source id must be a decimal page id; "12345" becomes 12345L, and a non-numeric id
        // throws NumberFormatException.
        AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(source.getId()));
        return render(abstractPage, source, sourceRendererContext);
    }

    public RenderedSource render(AbstractPage abstractPage, Source source, SourceRendererContext sourceRendererContext) {
        final String wikiStorageFormat = getWikiFormat(abstractPage);
        return render(abstractPage, source, sourceRendererContext, wikiStorageFormat);
    }

    protected RenderedSource render(AbstractPage abstractPage, Source source, SourceRendererContext sourceRendererContext,
        String wikiStorageFormat) {
        PageContext pageContext;
        // For an older version, the context is built from the latest version, but the wiki text
        // passed in is still the text that gets rendered. A page that is not the latest version
        // must implement Versioned, or the cast throws ClassCastException.
        if (abstractPage.isLatestVersion()) {
            pageContext = abstractPage.toPageContext();
        } else {
            AbstractPage latestVersionOfAbstractPage = (AbstractPage) ((Versioned) abstractPage).getLatestVersion();
            pageContext = latestVersionOfAbstractPage.toPageContext();
        }
        // Both settings travel on the page context into the wiki renderer.
        pageContext.addParam(SCROLL_MODE_CTX_KEY, true);
        pageContext.setOutputType("pdf");
        String htmlPdfFormat = convertWikiToXHtml(sourceRendererContext, pageContext, wikiStorageFormat);
        return getRenderedSource(htmlPdfFormat, source);
    }


    /**
     * getContent is looked up as a public method on the runtime class and its result is cast to
     * String. Every reflective failure is rethrown as IllegalStateException: a missing method,
     * denied access, or an exception thrown inside getContent.
     */
    private String getWikiFormat(AbstractPage abstractPage) {
        // the content getter is looked up reflectively
        try {
            @SuppressWarnings("rawtypes")
            Class clazz = abstractPage.getClass();
            Method method = clazz.getMethod("getContent");
            return (String) method.invoke(abstractPage);
        } catch (SecurityException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * The map holds only the macro names listed below. Some names get no entry depending on the
     * flags: section and column when tables are wanted, and numberedheadings when it is processed.
     */
    private String convertWikiToXHtml(SourceRendererContext sourceRendererContext, RenderContext pageContext, String wikiStorageFormat) {
        Map<String, MacroRenderingStrategy> macroKeyMacroRenderingStrategyMap = new HashMap<String, MacroRenderingStrategy>();

        // These two strategy instances are shared by several macro names in the map.
        IgnoreMacroStrategy ignoreMacroStrategy = new IgnoreMacroStrategy();
        ReturnMacroBodyStrategy returnMacroBodyStrategy = new ReturnMacroBodyStrategy();

        // toc-macro
        if (sourceRendererContext.isProcessTocMacros()) {
            // toc and toc-zone share one CopyParameterFilter that names the location, minLevel,
            // maxLevel, include and exclude parameters.
            CopyParameterFilter copyParameterFilter = new CopyParameterFilter(false);
            copyParameterFilter.addFilter("location");
            copyParameterFilter.addFilter("minLevel");
            copyParameterFilter.addFilter("maxLevel");
            copyParameterFilter.addFilter("include");
            copyParameterFilter.addFilter("exclude");
            macroKeyMacroRenderingStrategyMap.put("toc", new MacroParameterFilterStrategy(copyParameterFilter, null, null, null));
            macroKeyMacroRenderingStrategyMap.put("toc-zone", new MacroParameterFilterStrategy(copyParameterFilter, null, null, null));
        } else {
            macroKeyMacroRenderingStrategyMap.put("toc", ignoreMacroStrategy);
            macroKeyMacroRenderingStrategyMap.put("toc-zone", returnMacroBodyStrategy);
        }

        // children-macro
        if (sourceRendererContext.isProcessChildrenMacros()) {
            // The style parameter is registered on a RemoveParameterFilter that is used for the
            // children macro only.
            RemoveParameterFilter removeParameterFilter = new RemoveParameterFilter(false);
            removeParameterFilter.addFilter("style");
            macroKeyMacroRenderingStrategyMap.put("children", new MacroParameterFilterStrategy(removeParameterFilter, null, null, null));
        } else {
            macroKeyMacroRenderingStrategyMap.put("children", ignoreMacroStrategy);
        }

        // section and column macro
        if (!sourceRendererContext.isProcessSectionColumnMacroAsTable()) {
            macroKeyMacroRenderingStrategyMap.put("section", returnMacroBodyStrategy);
            macroKeyMacroRenderingStrategyMap.put("column", returnMacroBodyStrategy);
        }

        // cache-macro
        macroKeyMacroRenderingStrategyMap.put("cache", new ReturnRenderedMacroBodyStrategy(wikiStyleRenderer));

        // scroll-ignore
        macroKeyMacroRenderingStrategyMap.put("scroll-ignore", ignoreMacroStrategy);
        macroKeyMacroRenderingStrategyMap.put("scroll-ignore-inline", ignoreMacroStrategy);
        macroKeyMacroRenderingStrategyMap.put("scroll-only", returnMacroBodyStrategy);
        macroKeyMacroRenderingStrategyMap.put("scroll-only-inline", returnMacroBodyStrategy);
        // These Scroll macros are each replaced by a new instance of the matching Scroll macro
        // class.
        macroKeyMacroRenderingStrategyMap.put("scroll-pi", new MacroReplacementStrategy(new ScrollPIMacro()));
        macroKeyMacroRenderingStrategyMap.put("scroll-title", new MacroReplacementStrategy(new ScrollTitleMacro()));
        macroKeyMacroRenderingStrategyMap.put("scroll-annotation", new MacroReplacementStrategy(new ScrollAnnotationMacro()));

        // indexterm
        macroKeyMacroRenderingStrategyMap.put("indexterm", new MacroParameterFilterStrategy(new CopyParameterFilter(true), null, null,
            new MacroReplacementStrategy(new ScrollIndextermMacro())));

        // gliffy
        RemoveParameterFilter removeParameterFilter = new RemoveParameterFilter(false);
        removeParameterFilter.addFilter("align");
        removeParameterFilter.addFilter("size");
        NewParameterFilter newParameterFilter = new NewParameterFilter();
        newParameterFilter.addFilter("size", "L");
        macroKeyMacroRenderingStrategyMap.put("gliffy", new MacroParameterFilterStrategy(null, removeParameterFilter, newParameterFilter,
            new MacroReplacementStrategy(new GliffyMacro())));

        // code-macro
        macroKeyMacroRenderingStrategyMap.put("code", new MacroParameterFilterStrategy(new CopyParameterFilter(true), null, null,
            new MacroReplacementStrategy(new ScrollCodeMacro())));
        macroKeyMacroRenderingStrategyMap.put("newcode", new MacroParameterFilterStrategy(new CopyParameterFilter(true), null, null,
            new MacroReplacementStrategy(new ScrollCodeMacro())));

        // expand-macro
        macroKeyMacroRenderingStrategyMap.put("expand", returnMacroBodyStrategy);

        // numbered headings
        if (!sourceRendererContext.isProcessNumberedHeadingsMacros()) {
            macroKeyMacroRenderingStrategyMap.put("numberedheadings", returnMacroBodyStrategy);
        }

        // The flag and the map must be set before the renderer runs, because the transformers in
        // this package check isRenderedForScroll during the call. The finally block clears the
        // state even when conversion throws, so it does not carry into later renders.
        ScrollRenderContext.setRenderedForScroll();
        ScrollRenderContext.setMacroKeyMacroRenderingStrategyMap(macroKeyMacroRenderingStrategyMap);
        try {
            String htmlPdfFormat = wikiStyleRenderer.convertWikiToXHtml(pageContext, wikiStorageFormat);
            return htmlPdfFormat;
        } finally {
            ScrollRenderContext.destroy();
        }
    }
}
