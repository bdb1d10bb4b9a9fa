/*
 * Turns a div whose style contains page-break-before:always or page-break-after:always into a
 * pagebreak PIElement. The div's children are then built straight into the same parent, and the
 * div itself leaves no model element. accept always returns true, so buildRejected throws if it is
 * ever reached.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.extension.PIElement;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Ignores the div element but builds a pagebreak.
 *
 * @see AbstractBuilder
 */
public class PageBreakBuilder extends AbstractBuilder {

    /**
     * Both directions produce the same marker, placed before the children; before and after are
     * not told apart.
     */
    private final Pattern PAGEBREAK_BEFORE_PATTERN = Pattern.compile("page-break-before:always");
    private final Pattern PAGEBREAK_AFTER_PATTERN = Pattern.compile("page-break-after:always");

    public PageBreakBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "div".equals(htmlElement.getName()) && ((HTMLUtil.hasStyle(PAGEBREAK_BEFORE_PATTERN, htmlElement)) || HTMLUtil.hasStyle(PAGEBREAK_AFTER_PATTERN, htmlElement));
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // The marker carries only the parameter type=pagebreak.
        PIElement pageBreak = new PIElement(null, null);
        pageBreak.addParameter("type", "pagebreak");
        addContent(parent, pageBreak);

        // The children go into the parent, not into the marker, so the div wrapper disappears.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        // accept returns true unconditionally, so reaching this method means that contract no
        // longer holds.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
