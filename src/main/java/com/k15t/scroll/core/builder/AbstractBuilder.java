/*
 * Base class for builders that turn a JDOM HTML element tree into the model's Element tree. Each
 * builder shares one ordered builder list. matches picks the builder for an element. build then
 * checks accept against the model parent and branches to buildAccepted or buildRejected.
 * addChildren recurses by handing each child element to the first matching builder in the list and
 * each text node to SimpleTextBuilder, so building a whole subtree is driven from the outside in.
 * recover gives subclasses two fallback placements inside a paragraph, and getMonitor reaches the
 * per-thread message sink.
 */
package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.block.Para;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBuilder {

    private final static Logger logger = LoggerFactory.getLogger(AbstractBuilder.class);

    /**
     * Ordered list of all builders, consulted by addChildren. BuilderFactory passes a read-only
     * view of its own list, so it already holds every builder once the factory constructor
     * finishes.
     */
    protected final List<AbstractBuilder> builders;


    protected AbstractBuilder(List<AbstractBuilder> builders) {
        this.builders = builders;
    }


    /**
     * Only the first builder in the list that returns true for an element gets to build it in
     * addChildren.
     */
    public abstract boolean matches(ScrollProcessingContext context, org.jdom.Element htmlElement);


    /**
     * Fixed dispatch: acceptance is always checked on the model parent before anything is built,
     * and a rejection is only logged at debug level before buildRejected takes over.
     */
    public void build(ScrollProcessingContext context, Element parent, org.jdom.Element htmlElement) throws BuilderException {
        if (this.accept(context, parent)) {
            this.buildAccepted(context, parent, htmlElement);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(this.getClass().getSimpleName() + " matched the given htmlElement, but was not accepted from " + parent.getClass().getSimpleName());
            }
            this.buildRejected(context, parent, htmlElement);
        }
    }


    /**
     * Tells whether the given model parent may hold what this builder produces; recover also asks
     * it about a previous paragraph and about a fresh one.
     */
    protected abstract boolean accept(ScrollProcessingContext context, Element parent);


    protected abstract void buildAccepted(ScrollProcessingContext context, Element parent, org.jdom.Element htmlElement) throws BuilderException;


    protected abstract void buildRejected(ScrollProcessingContext context, Element parent, org.jdom.Element htmlElement) throws BuilderException;


    /**
     * Validates against ModelSpecification before attaching, and throws with the i18n arguments
     * [content class name, parent class name]; null content is reported as "<content = null>".
     */
    protected void addContent(Element parent, Element content) throws BuilderException {
        if (ModelSpecification.isAcceptedContent(parent, content)) {
            parent.addContentElement(content);
        } else {
            String contentName = content != null ? content.getClass().getSimpleName() : "<content = null>";
            throw new BuilderException("core.messages.invalidmodel", new Object[]{contentName, parent.getClass().getSimpleName()});
        }
    }


    /**
     * Visits the element's direct content in document order and appends the results to self, so
     * model order follows source order.
     */
    protected void addChildren(ScrollProcessingContext context, Element self, org.jdom.Element htmlElement) throws BuilderException {
        Iterator contentIterator = htmlElement.getContent().iterator();

        while (contentIterator.hasNext()) {
            Content content = (Content) contentIterator.next();
            if (content instanceof org.jdom.Element) {
                org.jdom.Element element = (org.jdom.Element) content;

                // The first matching builder wins and the loop stops; an element that no builder
                // matches adds nothing.
                for (AbstractBuilder builder : builders) {
                    if (builder.matches(context, element)) {
                        builder.build(context, self, element);
                        break;
                    }
                }
            } else if (content instanceof Text) {
                SimpleTextBuilder.build(self, (Text) content);
            } else if (content instanceof Comment || content instanceof ProcessingInstruction) {
                // Ignore comments and processing instructions
            } else {
                // Any other JDOM content type, such as an entity reference, aborts the build with
                // its class name as the i18n argument.
                throw new BuilderException("core.messages.unsupportedcontent", new Object[]{content.getClass().getName()});
            }
        }
    }


    /**
     * Tries to recover from situation where accept() for Element failed.
     *
     * @return <code>true</code> if recovery was successful
     */
    protected boolean recover(ScrollProcessingContext context, Element parent, org.jdom.Element htmlElement) throws BuilderException {
        {
            // First strategy: if the parent's last child is a paragraph that accepts this content,
            // the content is built into that paragraph and no new one is created.
            Element lastContentElement = parent.getLastContentElement();
            if (lastContentElement instanceof Para && this.accept(context, lastContentElement)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recoverd by appending content to previous sibling (paragraph)");
                }
                buildAccepted(context, lastContentElement, htmlElement);
                return true;
            }
        }

        {
            // recover by adding new paragraph
            Para para = new Para(null);
            // The new paragraph is only attached after both checks pass, so a failed attempt
            // leaves the parent unchanged.
            if (ModelSpecification.isParagraphAccepted(parent) && this.accept(context, para)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recoverd by wrapping content into new paragraph");
                }
                parent.addContentElement(para);
                buildAccepted(context, para, htmlElement);
                return true;
            }
        }

        // Neither placement worked; the caller must handle the content some other way.
        return false;
    }


    /**
     * Never null: MonitorThreadLocal installs a no-op monitor for threads that have none.
     */
    protected Monitor getMonitor() {
        return MonitorThreadLocal.getMonitor();
    }


    /**
     * Splits the class attribute on single spaces and adds one HTMLClassAttribute per token, so
     * "note wide" gives two annotations. A null element, a null target or a blank attribute adds
     * nothing.
     */
    protected void copyCssClasses(org.jdom.Element sourceElement, Element targetElement) {
        if (sourceElement != null && targetElement != null) {
            String classes = sourceElement.getAttributeValue("class");
            if (StringUtils.isNotBlank(classes)) {
                String[] classesArray = classes.split(" ");
                for (String cssClass : classesArray) {
                    targetElement.addAnnotation(new HTMLClassAttribute(cssClass));
                }
            }
        }
    }


    /**
     * A substring test on the whole attribute, so a class attribute of "infobox" also matches
     * "info". A missing attribute gives false.
     */
    protected boolean hasCssClass(org.jdom.Element element, String cssClassName) {
        return StringUtils.contains(element.getAttributeValue("class"), cssClassName);
    }


    /**
     * Returns a new mutable set of the space-separated tokens, for example {"a", "b"} for "a b". A
     * missing attribute yields the immutable empty set.
     */
    protected Set<String> getCssClasses(org.jdom.Element element) {
        String classes = element.getAttributeValue("class");
        if (classes != null) {
            String[] classesArray = classes.split(" ");
            if (classesArray.length > 0) {
                return new HashSet<String>(Arrays.asList(classesArray));
            }
        }

        return Collections.emptySet();
    }
}
