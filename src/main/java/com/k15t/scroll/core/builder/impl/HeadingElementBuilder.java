/*
 * Adds anchor, bookmark and index-term annotations to a heading built from an HTML heading
 * element. The superclass first builds the heading and appends it to the parent. This class then
 * takes that heading back as the parent's last content element. It runs the anchor, bookmark and
 * index-term builders over the heading's HTML children, each into a throwaway paragraph. Only
 * their ids, or the index-term annotations themselves, are copied onto the heading as annotations,
 * so none of the built elements become heading content.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.v302.ScrollIndextermMacroBuilder;
import com.k15t.scroll.core.builder.impl.v40.AnchorElementLinkTargetBuilderV4;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.annotation.AnchorAnnotation;
import com.k15t.scroll.core.model.annotation.BookmarkAnnotation;
import com.k15t.scroll.core.model.annotation.IndextermAnnotation;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.divisions.Heading;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.inline.Bookmark;
import com.k15t.scroll.core.model.inline.link.LinkTarget;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Namespace;

public class HeadingElementBuilder extends HTMLHeadingElementBuilder {

    public HeadingElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, Element parent, org.jdom.Element htmlElement) throws BuilderException {
        // Must run first: getCreatedHeading reads the element this call appended as the parent's
        // last content.
        super.buildAccepted(context, parent, htmlElement);
        // If the parent has no content this fails on index -1, and if the last element is not a
        // Heading the cast throws.
        Heading heading = getCreatedHeading(parent);
        List<LinkTarget> anchors = createAnchors(context, htmlElement, heading);
        for (LinkTarget anchor : anchors) {
            // Only the anchor id is kept; the LinkTarget objects themselves go away with the dummy
            // paragraph.
            heading.addAnnotation(new AnchorAnnotation(anchor.getAnchorId()));
        }
        List<Bookmark> bookmarks = createBookmarks(context, htmlElement, heading);
        for (Bookmark bookmark : bookmarks) {
            heading.addAnnotation(new BookmarkAnnotation(bookmark.getBookmarkId()));
        }

        List<IndextermAnnotation> indexTerms = createIndexterms(context, htmlElement);
        for (IndextermAnnotation indexTerm : indexTerms) {
            heading.addAnnotation(indexTerm);
        }
    }

    private Heading getCreatedHeading(Element parent) {
        return (Heading) parent.getContent().get(parent.getContentSize() -1);
    }

    private List<LinkTarget> createAnchors(ScrollProcessingContext context, org.jdom.Element headingHtmlElement, Heading heading) throws BuilderException {
        return parseNestedSpans(LinkTarget.class, new AnchorElementLinkTargetBuilderV4(builders), context, headingHtmlElement, heading);
    }

    private List<Bookmark> createBookmarks(ScrollProcessingContext context, org.jdom.Element headingHtmlElement, Heading heading) throws BuilderException {
        return parseNestedSpans(Bookmark.class, new ScrollBookmarkElementBuilder(builders),context, headingHtmlElement, heading);
    }

    /**
     * Runs the given builder on each matching span directly under the heading, then keeps whatever
     * the builder left in the dummy paragraph that is of type T.
     */
    private <T> List<T> parseNestedSpans(Class<T> elementType, AbstractBuilder builder, ScrollProcessingContext context, org.jdom.Element headingHtmlElement, Heading heading) throws BuilderException {
        // We need a dummy parent so that the built content does not end up being direct children of the heading,
        // they would also be rendered then which is not wanted.
        Para dummy = new Para(null);
        // The dummy hangs below the heading through its parent reference, so the nested builders
        // work in the heading's context; it is detached again before returning.
        dummy.setParent(heading);
        // Only direct span children in the XHTML namespace are examined; spans nested deeper or
        // without that namespace are not seen.
        List<org.jdom.Element> spans = headingHtmlElement.getChildren("span", Namespace.getNamespace("", "http://www.w3.org/1999/xhtml"));
        for (org.jdom.Element span : spans) {
            if (builder.matches(context, span)) {
                builder.build(context, dummy, span);
            }
        }

        List<T> result = new ArrayList<T>();
        for (com.k15t.scroll.core.model.Element element : dummy.getContent()) {
            // isAssignableFrom also keeps subclasses of T; any other content the builder produced
            // is dropped.
            if (elementType.isAssignableFrom(element.getClass())) {
                result.add(elementType.cast(element));
            }
        }
        dummy.setParent(null);
        return result;


    }

    private List<IndextermAnnotation> createIndexterms(ScrollProcessingContext context, org.jdom.Element headingHtmlElement) throws BuilderException {
        // Unlike anchors and bookmarks, index terms are looked for in every direct child, whatever
        // its name.
        ScrollIndextermMacroBuilder indextermMacroBuilder = new ScrollIndextermMacroBuilder(builders);

        // We need a dummy parent so that the built content does not end up being direct children of the heading,
        // they would also be rendered then which is not wanted.
        Para dummy = new Para(null);
        // Here the dummy gets a fresh, empty Page as parent instead of the heading.
        dummy.setParent(new Page(null, null, null));

        List<org.jdom.Element> children = headingHtmlElement.getChildren();
        for (org.jdom.Element child : children) {
            if (indextermMacroBuilder.matches(context, child)) {
                indextermMacroBuilder.build(context, dummy, child);
            }
        }

        List<IndextermAnnotation> result = new ArrayList<IndextermAnnotation>();
        // The index-term builder leaves its output as annotations on the dummy, so they are read
        // from its annotations rather than its content.
        for (IndextermAnnotation annotation : dummy.getAnnotations(IndextermAnnotation.class)) {
            result.add(annotation);
        }
        return result;

    }

}
