/*
 * Maps inline HTML formatting onto the model's formatting elements. matches picks the tags it
 * handles, plus spans whose style sets a color or an underline or line-through text decoration.
 * accept requires a parent that takes inline elements. buildAccepted creates the matching element,
 * copies the CSS classes, appends it to the parent and builds the HTML children inside it. Matched
 * tags with no formatting of their own are only unwrapped. buildRejected keeps the children when
 * the parent cannot hold the formatting.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.formatting.Citation;
import com.k15t.scroll.core.model.inline.formatting.Monospaced;
import com.k15t.scroll.core.model.inline.formatting.Subscript;
import com.k15t.scroll.core.model.inline.formatting.Superscript;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Color;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Emphasis;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Italics;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Strikethrough;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Strong;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Underline;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class InlineFormattingBuilder extends AbstractBuilder {

    public InlineFormattingBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Tag names are compared case-insensitively. Tags matched here without a branch of their
        // own in buildAccepted, a font tag without color and small, are unwrapped there.
        if ("font".equalsIgnoreCase(htmlElement.getName())
                || "b".equalsIgnoreCase(htmlElement.getName())
                || "strong".equalsIgnoreCase(htmlElement.getName())
                || "i".equalsIgnoreCase(htmlElement.getName())
                || "em".equalsIgnoreCase(htmlElement.getName())
                || "del".equalsIgnoreCase(htmlElement.getName())
                || "s".equalsIgnoreCase(htmlElement.getName())
                || "ins".equalsIgnoreCase(htmlElement.getName())
                || "u".equalsIgnoreCase(htmlElement.getName())
                || "cite".equalsIgnoreCase(htmlElement.getName())
                || "sub".equalsIgnoreCase(htmlElement.getName())
                || "sup".equalsIgnoreCase(htmlElement.getName())
                || "tt".equalsIgnoreCase(htmlElement.getName())
                || "code".equalsIgnoreCase(htmlElement.getName())
                || "small".equalsIgnoreCase(htmlElement.getName())) {
            return true;
        } else if (isStyled(htmlElement)) {
            String style = htmlElement.getAttributeValue("style");
            // Both substrings may appear anywhere in the style and are compared case-sensitively,
            // so "text-decoration: underline" and "underline; text-decoration: none" both match.
            return hasColorProperty(style) || (StringUtils.contains(style, "text-decoration") && (StringUtils.contains(style, "underline") || StringUtils.contains(style,
                    "line-through")));
        }
        return false;
    }

    private boolean isStyled(Element htmlElement) {
        // A missing style attribute gives null, which isNotEmpty rejects, so only spans with real
        // style text count.
        return "span".equalsIgnoreCase(htmlElement.getName()) && (StringUtils.isNotEmpty(htmlElement.getAttributeValue("style")));
    }

    /**
     * Checks only the first occurrence of "color" in the style and counts it as a property unless
     * a hyphen precedes it.
     */
    private boolean hasColorProperty(String style) {
        int index = StringUtils.indexOf(style, "color");
        if (index < 0) {
            return false;
        } else if (index == 0) {
            return true;
        } else {
            // Example: "color:red" has index 0 and returns true; "border-color:red" finds index 7,
            // preceded by '-', and returns false.
            return style.charAt(index - 1) != '-';
        }
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isInlineElementAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // A font tag whose color attribute is empty or absent skips this branch and is unwrapped
        // in the final else.
        if ("font".equalsIgnoreCase(htmlElement.getName()) && !StringUtils.isEmpty(htmlElement.getAttributeValue("color"))) {
            // The attribute exists here because its value was non-empty, and the value is passed
            // on unchanged.
            String color = htmlElement.getAttribute("color").getValue();
            Emphasis emphasis = new Color(color);
            copyCssClasses(htmlElement, emphasis);
            // The new element is appended before its children are built, so nested HTML lands
            // inside it rather than beside it.
            addContent(parent, emphasis);
            addChildren(context, emphasis, htmlElement);
        } else if ("b".equalsIgnoreCase(htmlElement.getName()) || "strong".equalsIgnoreCase(htmlElement.getName())) {
            Emphasis emphasis = new Strong();
            copyCssClasses(htmlElement, emphasis);
            addContent(parent, emphasis);
            addChildren(context, emphasis, htmlElement);
        } else if ("i".equalsIgnoreCase(htmlElement.getName()) || "em".equalsIgnoreCase(htmlElement.getName())) {
            Emphasis emphasis = new Italics();
            copyCssClasses(htmlElement, emphasis);
            addContent(parent, emphasis);
            addChildren(context, emphasis, htmlElement);
        } else if ("del".equalsIgnoreCase(htmlElement.getName()) || "s".equalsIgnoreCase(htmlElement.getName())) {
            Emphasis emphasis = new Strikethrough();
            copyCssClasses(htmlElement, emphasis);
            addContent(parent, emphasis);
            addChildren(context, emphasis, htmlElement);
        } else if ("ins".equalsIgnoreCase(htmlElement.getName()) || "u".equalsIgnoreCase(htmlElement.getName())) {
            Emphasis emphasis = new Underline();
            copyCssClasses(htmlElement, emphasis);
            addContent(parent, emphasis);
            addChildren(context, emphasis, htmlElement);
        } else if ("cite".equalsIgnoreCase(htmlElement.getName())) {
            Citation citation = new Citation();
            copyCssClasses(htmlElement, citation);
            addContent(parent, citation);
            addChildren(context, citation, htmlElement);
        } else if ("sub".equalsIgnoreCase(htmlElement.getName())) {
            Subscript subscript = new Subscript();
            copyCssClasses(htmlElement, subscript);
            addContent(parent, subscript);
            addChildren(context, subscript, htmlElement);
        } else if ("sup".equalsIgnoreCase(htmlElement.getName())) {
            Superscript superscript = new Superscript();
            copyCssClasses(htmlElement, superscript);
            addContent(parent, superscript);
            addChildren(context, superscript, htmlElement);
        } else if ("tt".equalsIgnoreCase(htmlElement.getName()) || "code".equalsIgnoreCase(htmlElement.getName())) {
            Monospaced monospaced = new Monospaced();
            copyCssClasses(htmlElement, monospaced);
            addContent(parent, monospaced);
            addChildren(context, monospaced, htmlElement);
        } else if (isStyled(htmlElement)) {
            String style = htmlElement.getAttributeValue("style");
            // Underline is tested before line-through, so "text-decoration: underline
            // line-through" yields only an Underline.
            if (StringUtils.contains(style, "text-decoration") && StringUtils.contains(style, "underline")) {
                Emphasis emphasis = new Underline();
                copyCssClasses(htmlElement, emphasis);
                addContent(parent, emphasis);
                addChildren(context, emphasis, htmlElement);
            } else if (StringUtils.contains(style, "text-decoration") && StringUtils.contains(style, "line-through")) {
                Emphasis emphasis = new Strikethrough();
                copyCssClasses(htmlElement, emphasis);
                addContent(parent, emphasis);
                addChildren(context, emphasis, htmlElement);
            } else if (StringUtils.contains(style, "color")) {
                String color = HTMLUtil.getCssAttributeValue(style, "color");
                if (StringUtils.isNotBlank(color)) {
                    Emphasis emphasis = new Color(color);
                    copyCssClasses(htmlElement, emphasis);
                    addContent(parent, emphasis);
                    addChildren(context, emphasis, htmlElement);
                } else {
                    // A blank color value yields no Color element; the span's children go straight
                    // into the parent.
                    addChildren(context, parent, htmlElement);
                }
            } else {
                addChildren(context, parent, htmlElement);
            }
        } else {
            // A font tag without color and a small tag carry no formatting of their own: their
            // children go straight into the parent.
            addChildren(context, parent, htmlElement);
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // Inside a Monospaced parent the formatting is dropped without trying recovery, and only
        // the children are kept.
        if (parent instanceof Monospaced) {
            addChildren(context, parent, htmlElement);
            return;
        } else if (recover(context, parent, htmlElement)) {
            return;
        } else {
            addChildren(context, parent, htmlElement);
        }

    }
}
