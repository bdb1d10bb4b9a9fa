/*
 * Converts a status-macro span holding a single text node into an inline StatusBox. The color and
 * the subtle flag come from its aui-lozenge-* classes. Where inline content is not accepted under
 * the parent, the inherited recover is tried first, and otherwise the span is dropped.
 */
package com.k15t.scroll.core.builder.impl.v40;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.StatusBox;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.jdom.Element;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles <code>&lt;span class="status-macro aui-lozenge aui-lozenge-*"&gt;</code> tags and creates a
 * {@link StatusBox} from them.
 */
public class StatusMacroBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(StatusMacroBuilder.class);

    private static final String STATUS_MACRO_CLASS_NAME = "status-macro";

    public StatusMacroBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // The span must have exactly one child, and that child must be Text. A span with nested
        // markup or no content does not match.
        return "span".equals(htmlElement.getName())
                && HTMLUtil.hasClass(STATUS_MACRO_CLASS_NAME, htmlElement)
                && htmlElement.getContentSize() == 1
                && htmlElement.getContent(0) instanceof Text;
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isInlineElementAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        String text = htmlElement.getText();
        // Grey and non-subtle are the defaults when no recognized lozenge class is present.
        String color = "grey";
        boolean subtle = false;
        // Classes are scanned in order, and a later color class overrides an earlier one. The
        // subtle flag is independent of color. Example: "status-macro aui-lozenge-error
        // aui-lozenge-subtle" gives red and subtle.
        for (String cssClass : HTMLUtil.extractCssClasses(htmlElement)) {
            if ("aui-lozenge-success".equals(cssClass)) {
                color = "green";
            } else if ("aui-lozenge-current".equals(cssClass)) {
                color = "yellow";
            } else if ("aui-lozenge-error".equals(cssClass)) {
                color = "red";
            } else if ("aui-lozenge-complete".equals(cssClass)) {
                color = "blue";
            } else if ("aui-lozenge-subtle".equals(cssClass)) {
                subtle = true;
            }
        }
        addContent(parent, new StatusBox(text, color, subtle));
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // If recover places the element, no further handling is needed. Otherwise the span and its
        // text are discarded, with only a debug log entry.
        if (recover(context, parent, htmlElement)) {
            return;
        }

        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Ignoring " + htmlElement.getName() + " in the context of " + parent.getClass().getSimpleName());
        }
    }

}
