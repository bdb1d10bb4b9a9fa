/*
 * Renders a Confluence page and converts it into Scroll model elements so a replacement can insert
 * that content. buildPage copies the run's builder config with heading promotion turned off,
 * renders the page with a freshly wired source renderer, and builds a page model from the result.
 * buildPageAndFixHeadings then returns either a single text element or the whole page. In the
 * second case, sections created during rendering are first turned back into a heading followed by
 * the section's content.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.confluence.core.builder.BuilderManager;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.confluence.core.source.Confluence4SourceRenderer;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.builder.impl.DefaultBuilderConfig;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.source.DefaultSourceRendererContext;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.source.SourceRendererContext;
import com.k15t.scroll.core.source.SourceRendererException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Replacements that render and build Confluence content as result have to be able to correctly repair headings
 * that were separated into an extra section for Confluence-internal rendering. This is happening with the use of the
 * {@link #buildPageAndFixHeadings(AbstractPage, ReplacementContext)} method.
 */
public abstract class AbstractPageBuildingReplacement extends AbstractReplacement {

    @Autowired
    protected ContentPropertyManager contentPropertyManager;

    @Autowired
    private BuilderManager builderManager;

    @Autowired
    private AutowireCapableBeanFactory beanFactory;

    /**
     * The single-text shortcut only applies when the page holds exactly one Para and that Para
     * holds exactly one SimpleText. A page rendering to just "Draft" returns that text element;
     * anything richer returns the repaired Page.
     */
    protected Element buildPageAndFixHeadings(AbstractPage page, ReplacementContext context) throws ReplacementException {
        Page pageElement = buildPage(page, context);

        // If we have only 1 simple text paragraph, return the paragraph directly, without section handling
        if (pageElement.getContentSize() == 1
                && pageElement.getContent().get(0) instanceof Para
                && pageElement.getContent().get(0).getContentSize() == 1
                && pageElement.getContent().get(0).getContent().get(0) instanceof SimpleText) {
            return pageElement.getContent().get(0).getContent().get(0);
        }

        // For more than one paragraph keep the structure and repair (separated) headings
        repairHeadings(pageElement);
        return pageElement;
    }

    protected Page buildPage(AbstractPage page, ReplacementContext context) throws ReplacementException {
        try {
            // disable automatic heading promotion for an inline rendering process
            DefaultBuilderConfig builderConfig = new DefaultBuilderConfig(context.getScrollProcessingContext().getBuilderConfig());
            builderConfig.setHeadingPromotionEnabled(false);

            // Create source renderer context and page builder to convert page content to model
            SourceRendererContext sourceRendererContext = new DefaultSourceRendererContext(builderConfig.isProcessChildrenMacros(),
                    builderConfig.isProcessTocMacros(),
                    builderConfig.isProcessSectionColumnMacroAsTable(),
                    builderConfig.isProcessNumberedHeadingsMacros());
            ConfluenceSource source = ConfluenceSource.createWithContentProperties(contentPropertyManager, page);
            Confluence4SourceRenderer sourceRenderer = new Confluence4SourceRenderer();
            // The renderer is created with new, so its injected fields exist only after
            // autowireBean. initializeBean then runs its init callbacks, and both must happen
            // before render.
            beanFactory.autowireBean(sourceRenderer);
            beanFactory.initializeBean(sourceRenderer, "sourceRenderer");
            RenderedSource renderedSource = sourceRenderer.render(page, source, sourceRendererContext);

            // Convert the children of the parse result page
            PageBuilder pageBuilder = builderManager.getBuilder(builderConfig);
            return pageBuilder.build(context.getScrollProcessingContext(), renderedSource, false);

        } catch (SourceRendererException e) {
            throw new ReplacementException(e.getMessage(), e);
        } catch (BuilderException e) {
            throw new ReplacementException(e.getMessage(), e);
        }
    }

    /**
     * Repeatedly finds the first direct child that is a Section but not a Heading, and recurses
     * into the children before it. It replaces that Section with a Heading carrying its id, title
     * and annotations, then inserts the Section's children right after, in order. Example: [Para
     * A, Section S{P1, P2}, Para B] becomes [Para A, Heading S, P1, P2, Para B]. The heading is
     * placed at index 1 and P1 and P2 at 2 and 3. Nested sections that move up this way are
     * handled on a later pass, and the loop ends when a pass finds no Section.
     */
    protected void repairHeadings(Element element) {
        boolean repair = true;
        while (repair) {
            Section section = null;
            for (Element e : element.getContent()) {
                if (e instanceof Section && !(e instanceof Heading)) {
                    section = (Section) e;
                    break;
                }
                repairHeadings(e);
            }
            if (section != null) {
                Element parent = section.getParent();

                // The index is read before removal so the heading takes the section's exact place.
                int position = parent.getContent().indexOf(section);
                parent.getContent().remove(section);
                Heading heading = new Heading(section.getUniqueIdentifier(), section.getTitle(), 0);
                heading.setAnnotations(section.getAnnotations());
                parent.addContentElement(position, heading);

                for (Element e : section.getContent()) {
                    parent.addContentElement(++position, e);
                }
            } else {
                repair = false;
            }
        }
    }
}
