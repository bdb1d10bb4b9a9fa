package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.extension.PIElement;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

/**
 * This builder handles the <code>scroll-pi</code> macro and creates a {@link PIElement} from it.
 */
public class ScrollPIMacroBuilder extends AbstractBuilder {

    /**
     * CSS class of the <code>scroll-pi</code> span.
     */
    public static final String CSS_CLASS = "scroll-pi";

    /**
     * Key of the PI type parameter
     */
    public static final String TYPE = "type";

    /**
     * Creates this builder and injects the other builders.
     *
     * @param builders the builders to be used
     */
    public ScrollPIMacroBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // <span class="scroll-pi" type="...">...</span>
        if ("span".equals(htmlElement.getName()) && HTMLUtil.hasClass(CSS_CLASS, htmlElement)
                && HTMLUtil.hasAttribute(TYPE, htmlElement)) {
            return true;
        }

        // <p><span class="scroll-pi" type="...">...</span></p>
        if ("p".equals(htmlElement.getName()) && htmlElement.getContentSize() > 0
                && htmlElement.getParentElement() != null
                && "body".equals(htmlElement.getParentElement().getName())) {
            for (Iterator<Content> iterator = htmlElement.getContent().iterator(); iterator.hasNext(); ) {
                Content child = iterator.next();
                if (child instanceof Text) {
                    Text text = (Text) child;
                    // Text counts as blank after whitespace normalization and removal of U+FEFF
                    // (zero-width no-break space) characters. Any other text rejects the
                    // paragraph.
                    if (!StringUtils.isEmpty(text.getTextNormalize().replaceAll("\\uFEFF", ""))) {
                        return false;
                    }
                } else if (child instanceof Element) {
                    Element element = (Element) child;
                    // Every element child must itself satisfy the span rule above, so one
                    // unrelated element is enough to reject the paragraph.
                    if (!"span".equals(element.getName()) || !HTMLUtil.hasClass(CSS_CLASS, element)
                            || !HTMLUtil.hasAttribute(TYPE, element)) {
                        return false;
                    }
                } else {
                    // something else, do not match
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        // PI elements are handled at every position
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element
            htmlElement) throws BuilderException {

        // build each child <span class="scroll-pi" type="...">...</span>, which is the real PI element
        if ("p".equals(htmlElement.getName())) {
            // Each matching span is built in turn, so a paragraph holding several PI spans yields
            // one PI element per span.
            for (Iterator<Content> iterator = htmlElement.getContent().iterator(); iterator.hasNext(); ) {
                Content child = iterator.next();
                if (child instanceof Element) {
                    Element element = (Element) child;
                    if ("span".equals(element.getName()) && HTMLUtil.hasClass(CSS_CLASS, element)
                            && HTMLUtil.hasAttribute(TYPE, element)) {
                        buildAccepted(context, parent, element);
                    }
                }
            }
            return;
        }

        PIElement piElement = new PIElement(null, null);
        // Every attribute becomes a PI parameter, including class and type.
        List<Attribute> attributeList = htmlElement.getAttributes();
        for (Attribute attribute : attributeList) {
            piElement.addParameter(attribute.getName(), attribute.getValue());
        }
        addContent(parent, piElement);

        // Children are added to parent, not to piElement, so the span's content follows the PI
        // element as siblings.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element
            htmlElement) {
        // accept always returns true, so reaching this method means the builder contract was
        // broken.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always "
                + "evaluates to true");
    }
}
