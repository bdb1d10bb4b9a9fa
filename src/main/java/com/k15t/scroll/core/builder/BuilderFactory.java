/*
 * Builds the single ordered list of every builder and hands it to page builders. It also indexes
 * the builders by concrete class for direct lookup. Each builder gets a read-only view of the same
 * list, so any builder can later dispatch child elements to all others, itself included. Because
 * addChildren stops at the first builder whose matches returns true, the position of a builder in
 * this list decides which one handles an element that several could match.
 */
package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.builder.impl.HTMLAnchorElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLBRElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLBlockquoteElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLBodyElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLHRElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLHeadingElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLHtmlElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLImageElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLOListElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLParagraphElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLPreElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLScriptElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLSpanElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLStyleElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLTableElementBuilder;
import com.k15t.scroll.core.builder.impl.HTMLUListElementBuilder;
import com.k15t.scroll.core.builder.impl.HeadingElementBuilder;
import com.k15t.scroll.core.builder.impl.InlineFormattingBuilder;
import com.k15t.scroll.core.builder.impl.ScrollBookmarkElementBuilder;
import com.k15t.scroll.core.builder.impl.UnknownElementBuilder;
import com.k15t.scroll.core.builder.impl.v302.AdmonitionBuilder;
import com.k15t.scroll.core.builder.impl.v302.AnchorElementLinkBuilder;
import com.k15t.scroll.core.builder.impl.v302.AnchorElementLinkTargetBuilder;
import com.k15t.scroll.core.builder.impl.v302.ErrorMessageBuilder;
import com.k15t.scroll.core.builder.impl.v302.HTMLDivElementBuilder;
import com.k15t.scroll.core.builder.impl.v302.HtmlFormattedProgramListingBuilder;
import com.k15t.scroll.core.builder.impl.v302.ImageBuilder;
import com.k15t.scroll.core.builder.impl.v302.NoformatBuilder;
import com.k15t.scroll.core.builder.impl.v302.PageBreakBuilder;
import com.k15t.scroll.core.builder.impl.v302.PanelBuilder;
import com.k15t.scroll.core.builder.impl.v302.PlainHtmlElementBuilder;
import com.k15t.scroll.core.builder.impl.v302.ProgramListingBuilder;
import com.k15t.scroll.core.builder.impl.v302.ScrollFootnoteMacroBuilder;
import com.k15t.scroll.core.builder.impl.v302.ScrollIndextermMacroBuilder;
import com.k15t.scroll.core.builder.impl.v302.ScrollPIMacroBuilder;
import com.k15t.scroll.core.builder.impl.v302.ScrollTitleBuilder;
import com.k15t.scroll.core.builder.impl.v40.AnchorElementLinkTargetBuilderV4;
import com.k15t.scroll.core.builder.impl.v40.Base64ImageBuilder;
import com.k15t.scroll.core.builder.impl.v40.ImageBuilderV4;
import com.k15t.scroll.core.builder.impl.v40.StatusMacroBuilder;
import com.k15t.scroll.core.builder.impl.v50.AdmonitionBuilderV5;
import com.k15t.scroll.core.builder.impl.v50.SectionColumnBuilderV5;
import com.k15t.scroll.core.builder.impl.v53.ImageInHeadingBuilder;
import com.k15t.scroll.core.builder.impl.v53.JiraIssuesTableBuilder;
import com.k15t.scroll.core.builder.impl.v53.JiraRefreshIssuesBuilder;
import com.k15t.scroll.core.builder.impl.v53.TaskListBuilder;
import com.k15t.scroll.core.builder.impl.v57.ImageBuilderV57;
import com.k15t.scroll.core.io.ResourceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factory for creating all builders.
 */
public class BuilderFactory {

    /**
     * Filled only in the constructor; afterwards it is read through the view held by the builders,
     * or passed as is to PageBuilder.
     */
    private final List<AbstractBuilder> builders = new ArrayList<AbstractBuilder>();
    /**
     * Keyed by each builder's exact runtime class; the classes at the start of this list and those
     * with the same simple names further down are distinct keys.
     */
    private final Map<Class, AbstractBuilder> buildersByClass;


    public BuilderFactory(ResourceLoader resourceLoader) {
        // The view is created while the list is still empty. It wraps the list instead of copying
        // it, so the builders constructed below see every later addition.
        List<AbstractBuilder> readOnlyBuilders = Collections.unmodifiableList(builders);

        builders.add(new AdmonitionBuilder(readOnlyBuilders));
        builders.add(new AdmonitionBuilderV5(readOnlyBuilders));

        // Link and image builders, together with the title builder further down, are the only ones
        // given the ResourceLoader.
        builders.add(new AnchorElementLinkBuilder(readOnlyBuilders, resourceLoader));

        // These four are tried in this order, so for an element that more than one of them
        // matches, the earliest one builds it.
        builders.add(new Base64ImageBuilder(readOnlyBuilders, resourceLoader));
        builders.add(new ImageBuilderV57(readOnlyBuilders, resourceLoader));
        builders.add(new ImageBuilder(readOnlyBuilders, resourceLoader));
        builders.add(new ImageBuilderV4(readOnlyBuilders, resourceLoader));

        builders.add(new AnchorElementLinkTargetBuilder(readOnlyBuilders));
        builders.add(new AnchorElementLinkTargetBuilderV4(readOnlyBuilders));
        builders.add(new PageBreakBuilder(readOnlyBuilders));
        builders.add(new PanelBuilder(readOnlyBuilders));

        builders.add(new NoformatBuilder(readOnlyBuilders));
        builders.add(new HtmlFormattedProgramListingBuilder(readOnlyBuilders));
        builders.add(new ProgramListingBuilder(readOnlyBuilders));

        builders.add(new ScrollTitleBuilder(readOnlyBuilders, resourceLoader));
        builders.add(new StatusMacroBuilder(readOnlyBuilders));

        builders.add(new ErrorMessageBuilder(readOnlyBuilders));
        builders.add(new ScrollPIMacroBuilder(readOnlyBuilders));
        builders.add(new ScrollIndextermMacroBuilder(readOnlyBuilders));
        builders.add(new ScrollFootnoteMacroBuilder(readOnlyBuilders));

        builders.add(new JiraIssuesTableBuilder(readOnlyBuilders));
        builders.add(new JiraRefreshIssuesBuilder(readOnlyBuilders));

        builders.add(new SectionColumnBuilderV5(readOnlyBuilders));

        // These package-qualified builders share their simple names with the later entries added
        // under fully qualified names. The ones placed here come first and therefore win for any
        // element that both match.
        builders.add(new HTMLDivElementBuilder(readOnlyBuilders));
        builders.add(new PlainHtmlElementBuilder(readOnlyBuilders));
        builders.add(new ScrollBookmarkElementBuilder(readOnlyBuilders));

        // Placed ahead of HeadingElementBuilder, so it gets first claim on any element both of
        // them match.
        builders.add(new ImageInHeadingBuilder(readOnlyBuilders));
        builders.add(new HeadingElementBuilder(readOnlyBuilders));

        builders.add(new TaskListBuilder(readOnlyBuilders));

        builders.add(new HTMLAnchorElementBuilder(readOnlyBuilders));
        builders.add(new HTMLBlockquoteElementBuilder(readOnlyBuilders));
        builders.add(new HTMLBRElementBuilder(readOnlyBuilders));
        builders.add(new HTMLHeadingElementBuilder(readOnlyBuilders));
        builders.add(new HTMLImageElementBuilder(readOnlyBuilders));
        builders.add(new HTMLOListElementBuilder(readOnlyBuilders));
        builders.add(new HTMLParagraphElementBuilder(readOnlyBuilders));
        builders.add(new HTMLTableElementBuilder(readOnlyBuilders));
        builders.add(new HTMLUListElementBuilder(readOnlyBuilders));

        // Inline formatting is tried after all the HTML element builders above, so it only sees
        // elements they did not claim.
        builders.add(new InlineFormattingBuilder(readOnlyBuilders));
        builders.add(new HTMLPreElementBuilder(readOnlyBuilders));

        builders.add(new com.k15t.scroll.core.builder.impl.HTMLDivElementBuilder(readOnlyBuilders));
        builders.add(new com.k15t.scroll.core.builder.impl.PlainHtmlElementBuilder(readOnlyBuilders));
        builders.add(new HTMLSpanElementBuilder(readOnlyBuilders));

        builders.add(new HTMLScriptElementBuilder(readOnlyBuilders));
        builders.add(new HTMLStyleElementBuilder(readOnlyBuilders));
        builders.add(new HTMLHRElementBuilder(readOnlyBuilders));
        builders.add(new HTMLBodyElementBuilder(readOnlyBuilders));
        builders.add(new HTMLHtmlElementBuilder(readOnlyBuilders));

        // Last in the list, so it only receives elements that no earlier builder matched.
        builders.add(new UnknownElementBuilder(readOnlyBuilders));
        // Note: The order of builders is important
        // The most specific builders should be the first
        // The more generic ones should come later, so that they do not match
        // when the specific ones can handle it

        this.buildersByClass = new HashMap<Class, AbstractBuilder>();
        // If two entries had the same class, the later one would replace the earlier in this map;
        // every entry here has its own class.
        for (AbstractBuilder builder : builders) {
            this.buildersByClass.put(builder.getClass(), builder);
        }
    }


    /**
     * Each page builder shares this same ordered list, so one factory can serve any number of
     * configurations.
     */
    public PageBuilder createPageBuilder(BuilderConfig builderConfig) {
        return new PageBuilder(builders, builderConfig);
    }


    /**
     * Exact-class lookup only: asking for a superclass or an unregistered class returns null,
     * never an exception.
     */
    public <T> T getBuilder(Class<T> builderClass) {
        AbstractBuilder builder = this.buildersByClass.get(builderClass);
        return builderClass.isInstance(builder) ? builderClass.cast(builder) : null;
    }
}
