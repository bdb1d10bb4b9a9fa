/*
 * Turns an information macro div into an Info, Note, Tip or Warning model element chosen by its
 * CSS classes, with an optional title, the div's id and an icon flag. matches checks the container
 * and type classes; buildAccepted builds the typed element, attaches it to the parent and then
 * fills it from the body div, or with an empty paragraph when the body is missing or empty.
 * buildRejected, when recover declines, flattens the macro into the parent as the title text
 * followed by the body's children. Both paths use the same XPath helpers, which look for the body
 * under two class variants.
 */
package com.k15t.scroll.core.builder.impl.v50;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.admonition.AdmonitionElement;
import com.k15t.scroll.core.model.block.admonition.Info;
import com.k15t.scroll.core.model.block.admonition.Note;
import com.k15t.scroll.core.model.block.admonition.Tip;
import com.k15t.scroll.core.model.block.admonition.Warning;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.XPathUtil;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;

public class AdmonitionBuilderV5 extends AbstractBuilder {

    /**
     * Each path selects only a direct child of the macro div, and the class test is an exact
     * string match, so an element with class="title extra" is not found.
     */
    private static final String TITLE_XPATH = "self::node()/h:p[@class='title']";
    private static final String CONTENT_XPATH = "self::node()/h:div[@class='message-content']";
    private static final String CONTENT_XPATH_5_7 = "self::node()/h:div[@class='confluence-information-macro-body']";

    public AdmonitionBuilderV5(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        if ("div".equals(htmlElement.getName())) {
            Set<String> classes = getCssClasses(htmlElement);
            // A container class and one of the four type class sets must both be present, so a div
            // with only "information-macro" and no type class is not matched.
            return (classes.contains("information-macro") || classes.contains("confluence-information-macro"))
                    && (isInfo(classes) || isTip(classes) || isNote(classes) || isWarning(classes));
        } else {
            return false;
        }
    }

    private boolean isInfo(Set<String> classes) {
        // different class name variants exist, e.g. aui-message-hint
        return classes.contains("hint") || classes.contains("confluence-information-macro-information") || classes.contains("aui-message-hint");
    }

    private boolean isTip(Set<String> classes) {
        // different class name variants exist, e.g. aui-message-success
        return classes.contains("success") || classes.contains("confluence-information-macro-tip") || classes.contains("aui-message-success");
    }

    private boolean isNote(Set<String> classes) {
        // different class name variants exist, e.g. aui-message-warning
        return classes.contains("warning") || classes.contains("confluence-information-macro-note") || classes.contains("aui-message-warning");
    }

    private boolean isWarning(Set<String> classes) {
        // different class name variants exist, e.g. aui-message-error
        return classes.contains("problem") || classes.contains("confluence-information-macro-warning") || classes.contains("aui-message-error");
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isAdmonitionAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        String idValue = htmlElement.getAttributeValue("id");
        Set<String> classes = getCssClasses(htmlElement);
        // The icon is shown unless the div carries has-no-icon; titleText is null when there is no
        // title paragraph.
        boolean displayIcon = !classes.contains("has-no-icon");
        String titleText = getTitleText(htmlElement);

        AdmonitionElement admonitionElement = null;
        // The checks run in the order Info, Note, Tip, Warning, so a div with both "hint" and
        // "problem" becomes an Info; class "warning" yields a Note and "problem" yields a Warning.
        if (isInfo(classes)) {
            admonitionElement = new Info(idValue, titleText, displayIcon);
        } else if (isNote(classes)) {
            admonitionElement = new Note(idValue, titleText, displayIcon);
        } else if (isTip(classes)) {
            admonitionElement = new Tip(idValue, titleText, displayIcon);
        } else if (isWarning(classes)) {
            admonitionElement = new Warning(idValue, titleText, displayIcon);
        } else {
            // unknown admonition type, handle as Note
            admonitionElement = new Note(idValue, titleText, displayIcon);
        }
        copyCssClasses(htmlElement, admonitionElement);
        // The admonition is attached to the parent before its body is built, so child builders
        // receive an element that is already placed in the tree.
        addContent(parent, admonitionElement);

        Element content = getContentElement(htmlElement);
        // getContentSize counts every node, including whitespace-only text, so only a missing body
        // or one with no nodes gets the placeholder paragraph, which reuses the macro id.
        if (content == null || content.getContentSize() == 0) {
            Para para = new Para(idValue);
            SimpleText simpleText = new SimpleText("");
            addContent(admonitionElement, para);
            addContent(para, simpleText);
        } else {
            addChildren(context, admonitionElement, content);
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        // If recover handles the element, nothing else is added.
        if (recover(context, parent, htmlElement)) {
            return;
        }

        Element content = getContentElement(htmlElement);
        String title = getTitleText(htmlElement);
        // isNotEmpty skips both a null title and an empty one, so no empty text node is built.
        if (StringUtils.isNotEmpty(title)) {
            Text text = new Text(title);
            SimpleTextBuilder.build(parent, text);
        }
        addChildren(context, parent, content);
    }

    /**
     * The confluence-information-macro-body variant is tried first, and message-content only when
     * it is absent; null comes back when neither exists, and XPath errors become unchecked
     * exceptions.
     */
    private Element getContentElement(Element admonitionDiv) {
        try {
            Element element = XPathUtil.getElement(CONTENT_XPATH_5_7, admonitionDiv);
            if (element != null) {
                return element;
            } else {
                return XPathUtil.getElement(CONTENT_XPATH, admonitionDiv);
            }
        } catch (JDOMException e) {
            throw new RuntimeException("Could not evaluate XPath expression.", e);
        }
    }

    private String getTitleText(Element admonitionDiv) {
        try {
            Element title = XPathUtil.getElement(TITLE_XPATH, admonitionDiv);
            if (title == null) {
                return null;
            } else {
                return HTMLUtil.getDecendantsText(title, false);
            }
        } catch (JDOMException e) {
            throw new RuntimeException("Could not evaluate XPath expression.", e);
        }
    }
}
