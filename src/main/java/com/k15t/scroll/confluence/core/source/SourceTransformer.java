/*
 * Rewrites a page's storage-format XHTML before rendering by renaming, removing, re-parameterising
 * or unwrapping macros. transform fills two lists, macro updaters and body-returning replacers, by
 * calling one handler per macro family, and several handlers choose their behaviour from flags on
 * a SourceRendererContext. Both lists are then wrapped in delegating objects and applied in two
 * passes, updaters first and replacers second, with each pass taking the string the previous one
 * returned. Renamed targets get a prefix taken from the plugin key through prefixName, and the
 * unmodified input is saved on the ConversionContext before any change.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.k15t.scroll.confluence.core.builder.renderer.CopyParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.NewParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.RemoveParameterFilter;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.confluence.core.macro.replacer.AbstractMacroReplacer;
import com.k15t.scroll.confluence.core.macro.replacer.BodyReturningMacroReplacer;
import com.k15t.scroll.confluence.core.macro.replacer.DelegatingMacroDefinitionReplacer;
import com.k15t.scroll.confluence.core.macro.updater.AbstractMacroUpdater;
import com.k15t.scroll.confluence.core.macro.updater.DelegatingMacroDefinitionUpdater;
import com.k15t.scroll.confluence.core.macro.updater.ParameterAdaptingMacroUpdater;
import com.k15t.scroll.confluence.core.macro.updater.RemovingMacroUpdater;
import com.k15t.scroll.confluence.core.macro.updater.RenamingMacroUpdater;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.ListImplementingHashSet;
import com.k15t.scroll.core.source.DefaultSourceRendererContext;
import com.k15t.scroll.core.source.SourceRendererContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceTransformer extends AbstractStringTransformer {
    private final static Logger logger = LoggerFactory.getLogger(SourceTransformer.class);
    /**
     * Key under which transform stores the storage-format input on the ConversionContext as it was
     * before either pass, so the unchanged page stays readable from the context afterwards.
     */
    public static final String PROP_KEY_ORIGINAL_PAGE_CONTENT = "scroll-original-page-content";
    private final transient ScrollProductInfoProvider scrollProductInfoProvider;
    private transient XhtmlContent xhtmlContent;

    public SourceTransformer(ScrollProductInfoProvider scrollProductInfoProvider, XhtmlContent xhtmlContent) {
        this.scrollProductInfoProvider = scrollProductInfoProvider;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Handler call order fixes the order of entries in each list, and the whole update pass
     * finishes before the replace pass starts, so replacers only see macros as the updaters left
     * them.
     */
    @Override
    protected String transform(String input, ConversionContext conversionContext) throws XhtmlException {
        logger.debug("Starting to adapt macros in storage format of page: {}", conversionContext.getEntity());

        SourceRendererContext sourceRendererContext = ScrollRenderContext.getSourceRendererContext();
        // Stored before input is reassigned by either pass, so the property holds the page exactly
        // as it arrived.
        conversionContext.setProperty(PROP_KEY_ORIGINAL_PAGE_CONTENT, input);

        // With no context returned, a default built from four fixed flags is used, so the
        // flag-dependent handlers below always have a context to query.
        if (sourceRendererContext == null) {
            sourceRendererContext = new DefaultSourceRendererContext(
                    true,
                    true,
                    false,
                    false);
        }

        List<AbstractMacroUpdater> updaters = new ArrayList<>();
        List<AbstractMacroReplacer> replacers = new ArrayList<>();

        // table-plus is unwrapped to its body in every case, regardless of any context flag.
        handleTablePlusMacro(replacers, conversionContext);

        handleGliffyMacro(updaters);
        handleCodeMacros(updaters);
        // Section and column unwrapping is conditional, hence the context argument; children, toc,
        // toc-zone and numberedheadings follow the same flag-dependent pattern.
        handleSectionColumnMacros(replacers, sourceRendererContext, conversionContext);
        handleCacheMacro(replacers, conversionContext);
        handleChildrenMacro(sourceRendererContext, updaters);
        handleTocMacro(sourceRendererContext, updaters);
        handleTocZoneMacro(sourceRendererContext, updaters, replacers, conversionContext);
        handleExpandMacro(updaters);
        handleNumberedHeadingsMacro(sourceRendererContext, replacers, conversionContext);
        handleScrollIgnoreMacro(updaters);
        handleScrollIgnoreInlineMacro(updaters);
        handleScrollOnlyMacro(updaters);
        handleScrollOnlyInlineMacro(updaters);
        handleScrollPiMacro(updaters);
        handleScrollTitleMacro(updaters);
        handleScrollAnnotationMacro(updaters);
        handleScrollIndextermMacro(updaters);
        handleScrollAttachmentMacro(updaters);
        handleScrollTableLayoutMacro(updaters);

        logger.debug("Running delegating macro definition updater.");
        // The result of the update pass replaces input, so the replacer pass below works on macros
        // that have already been renamed or removed.
        MacroDefinitionUpdater delegatingUpdater = new DelegatingMacroDefinitionUpdater(updaters);
        input = ListImplementingHashSet.updateMacroDefinitions(xhtmlContent, input, conversionContext, delegatingUpdater);
        logger.debug("Finished running delegating macro definition updater.");

        logger.debug("Running delegating macro replacer.");
        // The delegating replacer gets the same xhtmlContent and conversionContext that each
        // BodyReturningMacroReplacer was built with.
        MacroDefinitionReplacer delegatingReplacer = new DelegatingMacroDefinitionReplacer(replacers, xhtmlContent, conversionContext);
        input = ListImplementingHashSet.replaceMacroDefinitionsWithString(xhtmlContent, input, conversionContext, delegatingReplacer);
        logger.debug("Finished running delegating macro replacer.");

        logger.debug("Finished adapting macros in storage format of page: {}", conversionContext.getEntity());

        return input;
    }

    /**
     * Builds a target name from the last dot-separated segment of the plugin key: for key a.b.c
     * and macro gliffy the result is c-gliffy. The key is fetched again on every call rather than
     * cached.
     */
    private String prefixName(String macroName) {
        String pluginKey = this.scrollProductInfoProvider.getPluginKey();
        return StringUtils.substringAfterLast(pluginKey, ".") + "-" + macroName;
    }

    private void handleTablePlusMacro(List<AbstractMacroReplacer> replacers, ConversionContext conversionContext) {
        replacers.add(new BodyReturningMacroReplacer("table-plus", this.xhtmlContent, conversionContext));
    }

    private void handleGliffyMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("gliffy", prefixName("gliffy")));
    }

    /**
     * code and newcode both map to the same prefixed name, so after the update pass they can no
     * longer be told apart by name.
     */
    private void handleCodeMacros(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("code", prefixName("code")));
        updaters.add(new RenamingMacroUpdater("newcode", prefixName("code")));
    }

    /**
     * Section and column are unwrapped only when the context does not ask for them to be processed
     * as tables; otherwise nothing is added and both macros pass through this method unchanged.
     */
    private void handleSectionColumnMacros(List<AbstractMacroReplacer> replacers, SourceRendererContext sourceRendererContext,
                                           ConversionContext conversionContext) {
        if (!sourceRendererContext.isProcessSectionColumnMacroAsTable()) {
            replacers.add(new BodyReturningMacroReplacer("section", this.xhtmlContent, conversionContext));
            replacers.add(new BodyReturningMacroReplacer("column", this.xhtmlContent, conversionContext));
        }
    }

    private void handleCacheMacro(List<AbstractMacroReplacer> replacers,
                                  ConversionContext conversionContext) {
        replacers.add(new BodyReturningMacroReplacer("cache", this.xhtmlContent, conversionContext));
    }

    private void handleChildrenMacro(SourceRendererContext sourceRendererContext, List<AbstractMacroUpdater> updaters) {
        if (sourceRendererContext.isProcessChildrenMacros()) {
            // Only style is registered for removal, so with processing enabled a children macro
            // keeps its other parameters; with processing off the whole macro is removed instead.
            RemoveParameterFilter removeParameterFilter = new RemoveParameterFilter(false);
            removeParameterFilter.addFilter("style");
            updaters.add(new ParameterAdaptingMacroUpdater("children", null, removeParameterFilter, null));
        } else {
            updaters.add(new RemovingMacroUpdater("children"));
        }
    }

    private void handleTocMacro(SourceRendererContext sourceRendererContext, List<AbstractMacroUpdater> updaters) {
        if (sourceRendererContext.isProcessTocMacros()) {
            // Only these five parameters are listed for copying; together with the added class=toc
            // parameter they set what the adapted toc macro carries.
            CopyParameterFilter copyParameterFilter = new CopyParameterFilter(false);
            copyParameterFilter.addFilter("location");
            copyParameterFilter.addFilter("minLevel");
            copyParameterFilter.addFilter("maxLevel");
            copyParameterFilter.addFilter("include");
            copyParameterFilter.addFilter("exclude");
            NewParameterFilter newParameterFilter = new NewParameterFilter();
            newParameterFilter.addFilter("class", "toc");
            // Two updaters are keyed to the name toc: the parameter adapter is registered first,
            // then the rename to the prefixed name.
            updaters.add(new ParameterAdaptingMacroUpdater("toc", copyParameterFilter, null, newParameterFilter));
            updaters.add(new RenamingMacroUpdater("toc", prefixName("toc")));
        } else {
            updaters.add(new RemovingMacroUpdater("toc"));
        }
    }

    private void handleTocZoneMacro(SourceRendererContext sourceRendererContext, List<AbstractMacroUpdater> updaters,
                                    List<AbstractMacroReplacer> replacers, ConversionContext conversionContext) {
        // Uses the same flag as handleTocMacro, so toc and toc-zone are processed together or fall
        // back together; toc-zone is never renamed, only given class=toc-zone.
        if (sourceRendererContext.isProcessTocMacros()) {
            CopyParameterFilter copyParameterFilter = new CopyParameterFilter(false);
            copyParameterFilter.addFilter("location");
            copyParameterFilter.addFilter("minLevel");
            copyParameterFilter.addFilter("maxLevel");
            copyParameterFilter.addFilter("include");
            copyParameterFilter.addFilter("exclude");
            NewParameterFilter newParameterFilter = new NewParameterFilter();
            newParameterFilter.addFilter("class", "toc-zone");
            updaters.add(new ParameterAdaptingMacroUpdater("toc-zone", copyParameterFilter, null, newParameterFilter));
        } else {
            // With toc processing off, toc-zone is unwrapped to its body rather than removed like
            // toc, so the zone's content stays on the page.
            replacers.add(new BodyReturningMacroReplacer("toc-zone", this.xhtmlContent, conversionContext));
        }
    }

    private void handleExpandMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("expand", prefixName("expand")));
    }

    private void handleNumberedHeadingsMacro(SourceRendererContext sourceRendererContext, List<AbstractMacroReplacer> replacers, ConversionContext conversionContext) {
        // Unwrapped only when numbered-heading processing is off; otherwise neither pass touches
        // numberedheadings.
        if (!sourceRendererContext.isProcessNumberedHeadingsMacros()) {
            replacers.add(new BodyReturningMacroReplacer("numberedheadings", this.xhtmlContent, conversionContext));
        }
    }

    /**
     * Both the plain and the prefixed name are removed, so either form of the macro is dropped.
     */
    private void handleScrollIgnoreMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RemovingMacroUpdater("scroll-ignore"));
        updaters.add(new RemovingMacroUpdater(prefixName("ignore")));
    }

    private void handleScrollIgnoreInlineMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RemovingMacroUpdater("scroll-ignore-inline"));
        updaters.add(new RemovingMacroUpdater(prefixName("ignore-inline")));
    }

    private void handleScrollOnlyMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-only", prefixName("only")));
    }

    private void handleScrollOnlyInlineMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-only-inline", prefixName("only-inline")));
    }

    private void handleScrollPiMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-pi", prefixName("pi")));
    }

    private void handleScrollTitleMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-title", prefixName("title")));
    }

    private void handleScrollAnnotationMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-annotation", prefixName("annotation")));
    }

    /**
     * The prefixed name is computed once and shared, so scroll-indexterm and index-term end up as
     * the same macro.
     */
    private void handleScrollIndextermMacro(List<AbstractMacroUpdater> updaters) {
        String prefixedMacroName = prefixName("index-term");
        updaters.add(new RenamingMacroUpdater("scroll-indexterm", prefixedMacroName));
        updaters.add(new RenamingMacroUpdater("index-term", prefixedMacroName));
    }

    private void handleScrollAttachmentMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("attachments", prefixName("attachments")));
    }

    private void handleScrollTableLayoutMacro(List<AbstractMacroUpdater> updaters) {
        updaters.add(new RenamingMacroUpdater("scroll-tablelayout", prefixName("tablelayout")));
    }
}
