/*
 * Builds a Panel from an element with the panel class, except code and preformatted panels;
 * preformatted panels are matched by NoformatBuilder instead. Two XPath queries locate the title
 * (a b element in the panelHeader child) and the panelContent child. The content is built into the
 * panel, or an empty paragraph is added when there is none. When the parent rejects panels, the
 * title becomes plain text and the content is built directly into the parent. XPath failures are
 * logged and rethrown as RuntimeException.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Panel;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.XPathUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a panel with an optional title from the panel header.
 *
 * @see AbstractBuilder
 */
public class PanelBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(PanelBuilder.class);

    /**
     * Both queries require the class attribute to equal "panel" exactly, while matches uses
     * hasClass. So an element with class="panel wide" still matches, but it finds no title and no
     * content and gets an empty paragraph.
     */
    private final String PANEL_TITLE_XPATH = "self::node()[@class='panel']/*[@class='panelHeader']/h:b";
    private final String PANEL_CONTENT_XPATH = "self::node()[@class='panel']/*[@class='panelContent']";

    public PanelBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return HTMLUtil.hasClass("panel", htmlElement)
                && ! HTMLUtil.hasClass("code", htmlElement)
                && ! HTMLUtil.hasClass("preformatted", htmlElement);
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isPanelAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        try {
            String idValue = htmlElement.getAttributeValue("id");
            String title = null;
            // getElement returns null when nothing matches; the title then stays null.
            Element titleElement = XPathUtil.getElement(PANEL_TITLE_XPATH, htmlElement);
            if (titleElement != null) {
                title = HTMLUtil.getDecendantsText(titleElement, false);
            }
            Panel panel = new Panel(idValue, title);
            copyCssClasses(htmlElement, panel);
            // The panel is attached before its content is built into it.
            addContent(parent, panel);

            Element contentElement = XPathUtil.getElement(PANEL_CONTENT_XPATH, htmlElement);
            if (contentElement != null) {
                addChildren(context, panel, contentElement);
            } else {
                // a panel without content gets an empty paragraph
                Para para = new Para(idValue);
                SimpleText simpleText = new SimpleText("");
                addContent(panel, para);
                addContent(para, simpleText);
            }
        } catch (JDOMException e) {
            // The query failure is logged with both XPath expressions and then wrapped unchecked,
            // not as a BuilderException.
            logger.error("JDOM XPath Query " + PANEL_TITLE_XPATH + " OR " + PANEL_CONTENT_XPATH + " caused exception: " + e.getMessage());
            throw new RuntimeException("JDOM XPath Query caused exception", e);
        }

    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        if (recover(context, parent, htmlElement)) {
            return;
        }

        try {
            String title = null;
            Element titleElement = XPathUtil.getElement(PANEL_TITLE_XPATH, htmlElement);
            if (titleElement != null) {
                title = HTMLUtil.getDecendantsText(titleElement, false);
            }
            // Rejected path: only a non-empty title is emitted, as a text node ahead of the
            // content.
            if (StringUtils.isNotEmpty(title)) {
                Text text = new Text(title);
                SimpleTextBuilder.build(parent, text);
            }

            Element contentElement = XPathUtil.getElement(PANEL_CONTENT_XPATH, htmlElement);
            // Content is built into the parent; unlike the accepted path, a missing content
            // element adds nothing.
            if (contentElement != null) {
                addChildren(context, parent, contentElement);
            }
        } catch (JDOMException e) {
            logger.error("JDOM XPath Query " + PANEL_TITLE_XPATH + " OR " + PANEL_CONTENT_XPATH + " caused exception: " + e.getMessage());
            throw new RuntimeException("JDOM XPath Query caused exception", e);
        }
    }
}
