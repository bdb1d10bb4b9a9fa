package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.postprocessor.PostProcessor;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.model.extension.PIElement;
import com.k15t.scroll.core.source.RenderedSource;
import com.k15t.scroll.core.util.LinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.Validate;
import org.jdom.Element;

/**
 * The builder turns a HTML document in its {@link Element} form into a Scroll
 * {@link Page} instance. The first {@link AbstractBuilder} of the given list that matches
 * the content element generates the instances of {@link com.k15t.scroll.core.model.Element}.
 */
public class PageBuilder {

    private final List<AbstractBuilder> builders;
    private final BuilderConfig builderConfig;

    public PageBuilder(List<AbstractBuilder> builders, BuilderConfig builderConfig) {
        this.builders = builders;
        this.builderConfig = builderConfig;
    }

    /**
     * Builds a page instance from the element tree of the given source.
     */
    public Page build(ScrollProcessingContext context, RenderedSource source, boolean hasChildSources) throws BuilderException {
        Validate.notNull(context);
        Validate.notNull(source);

        // The page id comes from LinkUtil, while the source id is passed separately as the third
        // argument.
        Page page = new Page(LinkUtil.getPageId(source), source.getDisplayTitle(), source.getId());
        page.setProperties(source.getProperties());

        Element content = source.getContent();
        // Only the first builder whose matches() accepts the root content element builds the page.
        // If none matches, the page stays empty, but the repair and post-processing steps below
        // still run.
        for (AbstractBuilder builder : builders) {
            if (builder.matches(context, content)) {
                builder.build(context, page, content);
                break;
            }
        }

        // Must run before createHierarchy, which only looks for headings among the direct page
        // content. A heading still nested in a paragraph would never become a section.
        repairHeadingNesting(page);
        createHierarchy(page);

        // The promotion check only runs when promotion is enabled in the config.
        if (builderConfig.isHeadingPromotionEnabled() && isHeadingPromotionPossible(page, hasChildSources)) {
            // The promotion check guarantees that the last content element is a Section.
            Section section = (Section) page.getContent().get(page.getContentSize() - 1);
            page.setTitle(section.getTitle());
            // Any empty paragraphs in front of the section are discarded together with it. The
            // page then holds only the section's content.
            page.removeContent();
            page.addAllContentElements(section.getContent());
            page.getAnnotations().addAll(section.getAnnotations());
        }

        // Runs after promotion, so content moved up from a promoted section is repaired as well.
        repairPiNesting(page);
        // Post-processors run last, in list order, on the finished page.
        for (PostProcessor postProcessor : builderConfig.getEnabledPostprocessors()) {
            postProcessor.process(context, page);
        }

        return page;
    }


    // The promotion is possible if either the page consists only of a single section
    // element or of a section whose predecessors are all empty paragraphs. In the latter
    // case, it is not permissible to have e.g. text elements to exist in between.
    private boolean isHeadingPromotionPossible(Page page, boolean hasChildSources) {
        // A page with child sources never gets promoted, even if it holds one section.
        if (hasChildSources) {
            return false;
        }
        if (page.getContent().size() == 1 && page.getContent().get(0) instanceof Section) {
            return true;
        } else if (page.getContent().size() > 1 && page.getContent().get(page.getContentSize() - 1) instanceof Section) {
            for (int i = 0; i < page.getContentSize() - 1; i++) {
                com.k15t.scroll.core.model.Element element = page.getContent().get(i);
                // A single non-paragraph element, or a paragraph with any content, in front of the
                // section blocks promotion.
                if (!(element instanceof Para) || ((Para)element).getContentSize() != 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    // it may happen that a PI e.g. Includes is placed inside a paragraph in the scroll wml, this has to be fixed...
    private void repairPiNesting(com.k15t.scroll.core.model.Element element) {
        // A paragraph whose only child is a PI is replaced by that PI at the same index in its
        // parent. The PI itself is not searched further.
        if (element instanceof Para && element.getContentSize() == 1 && element.getContent().get(0) instanceof PIElement) {
            PIElement piElement = (PIElement)element.getContent().get(0);
            com.k15t.scroll.core.model.Element parent = element.getParent();
            int index = parent.getContent().indexOf(element);

            parent.getContent().remove(index);
            parent.addContentElement(index, piElement);
        } else {
            // The size is read once. The replacement removes one element and inserts one at the
            // same index, so the size and the indices stay valid.
            int contentSize = element.getContentSize();
            for (int i = 0; i < contentSize; i++) {
                repairPiNesting(element.getContent().get(i));
            }
        }
    }

    /*
        Paragraphs on the page that contain headings are split up before the sections are created, so that
        the headings become direct page content. The content around each heading is kept in new paragraphs
        in its original order.
     */
    private void repairHeadingNesting(Page page) {
        // Paragraphs are collected first because page content cannot be changed while it is being
        // iterated. Only direct children of top-level paragraphs are checked for headings.
        List<Para> requiresParaRefactoringList = new ArrayList<Para>();
        for (com.k15t.scroll.core.model.Element pageContentElement : page.getContent()) {
            if (pageContentElement instanceof Para) {
                Para para = (Para)pageContentElement;
                for (com.k15t.scroll.core.model.Element paraContentElement : para.getContent()) {
                    if (paraContentElement instanceof Heading) {
                        requiresParaRefactoringList.add(para);
                        break;
                    }
                }
            }
        }

        for (Para para : requiresParaRefactoringList) {
            int positionOfPara = page.getContent().indexOf(para);
            page.getContent().remove(para);

            // Only the first fragment keeps the original paragraph id; later fragments get a null
            // id. Example: Para(id)[text1, H, text2] becomes Para(id)[text1], H,
            // Para(null)[text2].
            Para newPara = new Para(para.getUniqueIdentifier());
            newPara.setParent(para.getParent());

            for (com.k15t.scroll.core.model.Element paraContentElement : para.getContent()) {
                if (!(paraContentElement instanceof Heading)) {
                    newPara.addContentElement(paraContentElement);
                } else {
                    // Empty fragments are not inserted, so consecutive headings, or a heading at
                    // the start, create no empty paragraphs.
                    if (newPara.getContentSize() > 0) {
                        page.addContentElement(positionOfPara, newPara);
                        positionOfPara += 1;

                        newPara = new Para(null);
                        newPara.setParent(para.getParent());
                    }

                    page.addContentElement(positionOfPara, paraContentElement);
                    positionOfPara += 1;
                }
            }

            if (newPara.getContentSize() > 0) {
                page.addContentElement(positionOfPara, newPara);
            }
        }
    }

    private void createHierarchy(Page page) {
        // Temporary root section at level 0. Its content is moved to the page at the end.
        Section sectionWrapper = new Section(null, null);
        sectionWrapper.setParent(page);

        HierarchyStack hierarchyStack = new HierarchyStack(sectionWrapper);

        // Content before the first heading has no section, so it stays directly on the page ahead
        // of the sections.
        Section currentSection = null;
        Iterator<com.k15t.scroll.core.model.Element> pageContentIterator = page.getContent().iterator();

        while (pageContentIterator.hasNext()) {
            com.k15t.scroll.core.model.Element content = pageContentIterator.next();
            if (content instanceof Heading) {
                Heading heading = (Heading)content;
                currentSection = new Section(heading.getUniqueIdentifier(), heading.getTitle());
                currentSection.setParent(heading.getParent());
                currentSection.setAnnotations(heading.getAnnotations());

                // if a heading skips levels, hierarchyStack.wireParent() inserts placeholder
                // sections for the missing levels, which are dissolved again by rewire()
                hierarchyStack.wireParent(heading.getLevel(), currentSection);

                // The heading itself is dropped. Its section, wired into the stack, takes its
                // place.
                pageContentIterator.remove();
            } else {
                if (currentSection != null) {
                    // Non-heading content goes to the most recently opened section, whatever its
                    // level.
                    currentSection.addContentElement(content);
                    pageContentIterator.remove();
                }
            }
        }

        // Placeholders must be dissolved before the sections are moved onto the page.
        hierarchyStack.rewire();

        page.addAllContentElements(sectionWrapper.getContent());
    }

    public BuilderConfig getBuilderConfig() {
        return builderConfig;
    }

    //
    // A small helper class that creates the section hierarchy by tracking the stack of active
    // sections up to the currently dealt with section. If more sections down the hierarchy
    // chain may be added, use the magic separator as a pseudo section title to ensure that the
    // sections below can later be enforced.
    //
    private class HierarchyStack {

        Stack<Section> stack = new Stack<Section>();
        /**
         * Title that marks placeholder sections. Any section whose title is exactly this string is
         * dissolved by rewire().
         */
        private final String separator = "k!15$t";
        Section rootSection = null;

        public HierarchyStack(Section currentSection) {
            this.rootSection = currentSection;
            this.stack.push(currentSection);
        }

        /**
         * The stack size is the depth plus one for the root, so a level-n heading attaches when
         * the size equals n. Example: from [root], level 3 pushes two placeholders and then
         * attaches. A following level 2 pops twice and attaches to the first placeholder. Levels
         * below 1 pop the root and make peek() throw EmptyStackException.
         */
        public void wireParent(int level, Section sectionToWire) {
            Section sectionElement = this.stack.peek();
            // a level deeper than the current stack gets placeholder sections for the missing levels
            if (level > this.stack.size()) {
                Section newSection = new Section(null, separator);

                sectionElement.addContentElement(newSection);
                this.stack.push(newSection);

                wireParent(level, sectionToWire);
            } else if (level == this.stack.size()) {
                sectionElement.addContentElement(sectionToWire);
                this.stack.push(sectionToWire);
            } else {
                this.stack.pop();
                wireParent(level, sectionToWire);
            }
        }

        public void rewire() {
            rewire(rootSection);
        }

        /*
          Placeholder sections, whose title equals the separator, are removed and their content
          is moved one level up into the enclosing section.
         */
        private void rewire(Section section) {
            List<com.k15t.scroll.core.model.Element> content = section.getContent();

            // addAll on the list invalidates the iterator, so each splice restarts the scan from
            // the beginning.
            boolean redo = true; // we can not iterate and set content elements
            while (redo) {
                Iterator<com.k15t.scroll.core.model.Element> contentIt = content.iterator();
                // Tracks the iterator's position so the placeholder content is inserted where the
                // placeholder was.
                int i = -1;
                redo = false;
                while (contentIt.hasNext()) {
                    i = i + 1;
                    Object contentElement = contentIt.next();
                    if (contentElement instanceof Section) {
                        Section childSection = (Section) contentElement;
                        if (childSection.getTitle().equals(separator)) {
                            contentIt.remove();
                            // Spliced content may itself contain placeholders. Those become direct
                            // children here and are dissolved on the next pass.
                            section.getContent().addAll(i, childSection.getContent());
                            // Resets the parent of every element in the section, not only the
                            // moved ones.
                            for (com.k15t.scroll.core.model.Element element : section.getContent()) {
                                element.setParent(section);
                            }
                            redo = true;
                            break;
                        } else {
                            rewire(childSection);
                        }
                    }
                }
            }
        }

    }
}
