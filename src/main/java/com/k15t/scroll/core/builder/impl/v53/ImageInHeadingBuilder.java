/*
 * Unwraps a heading that holds only an image: no heading element is built, and the heading's
 * children are built straight into the parent instead.
 */
package com.k15t.scroll.core.builder.impl.v53;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.builder.impl.HeadingElementBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class ImageInHeadingBuilder extends HeadingElementBuilder {

    public ImageInHeadingBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Beyond what the heading builder matches, the element needs a direct img child and blank
        // descendant text, so a heading with an image plus any words is not matched here.
        return super.matches(context, htmlElement) && htmlElement.getChild("img", Constants.XHTML_NAMESPACE) != null
                && StringUtils.isBlank(HTMLUtil.getDecendantsText(htmlElement, false));
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        // The img and any other children land directly in parent, with no heading model element
        // around them.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {
        // we only need to build if the accept returns true
        throw new UnsupportedOperationException(htmlElement.getName()
                + " was rejected although accept always evaluates to true");
    }

}
