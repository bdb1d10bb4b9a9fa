/*
 * Builds a program listing from a div carrying both the preformatted and panel classes, accepted
 * when the parent allows program listings. The first direct div child counts as a header when it
 * has the preformattedHeader and panelHeader classes. In that case its text becomes the listing
 * title and the second div holds the listing body; otherwise the first div is the body. When
 * rejected, the same header and body are flattened into plain text in the parent.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Builds a program listing from a preformatted panel.
 *
 * @see AbstractBuilder
 */
public class NoformatBuilder extends AbstractBuilder {

    public NoformatBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Both classes must be present, in any order.
        return "div".equals(htmlElement.getName()) && HTMLUtil.hasClass("preformatted", htmlElement) && HTMLUtil.hasClass("panel", htmlElement);
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isProgramlistingAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        // Only direct div children in the XHTML namespace are considered; with none, nothing is
        // built, not even an empty listing.
        List<Element> children = htmlElement.getChildren("div", Constants.XHTML_NAMESPACE);
        if (CollectionUtils.isNotEmpty(children)) {
            Element headerDiv = children.get(0);

            Programlisting programlisting;
            Element listingDiv;
            // A header div must be followed by a second div holding the listing, since
            // children.get(1) is read unconditionally.
            if (HTMLUtil.hasClass("preformattedHeader", headerDiv) && HTMLUtil.hasClass("panelHeader", headerDiv)) {
                programlisting = new Programlisting(null, HTMLUtil.getDecendantsText(headerDiv, true));
                listingDiv = children.get(1);
            } else {
                listingDiv = headerDiv;
                programlisting = new Programlisting(null);
            }
            copyCssClasses(htmlElement, programlisting);
            // The listing is attached to the parent before its body is built into it.
            addContent(parent, programlisting);

            // The body div's content is dispatched to the registered builders with the listing as
            // their parent.
            addChildren(context, programlisting, listingDiv);
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        if (recover(context, parent, htmlElement)) {
            return;
        }

        List<Element> children = htmlElement.getChildren("div", Constants.XHTML_NAMESPACE);
        if (CollectionUtils.isNotEmpty(children)) {
            Element headerDiv = children.get(0);
            Element listingDiv;
            if (HTMLUtil.hasClass("preformattedHeader", headerDiv) && HTMLUtil.hasClass("panelHeader", headerDiv)) {
                // Rejected path: a non-empty header text becomes a text node first.
                String title = HTMLUtil.getDecendantsText(headerDiv, false);
                if (StringUtils.isNotEmpty(title)) {
                    Text text = new Text(title);
                    SimpleTextBuilder.build(parent, text);
                }
                listingDiv = children.get(1);
            } else {
                listingDiv = headerDiv;
            }
            // The whole body is emitted as one text node built from its descendants' text; no
            // child builders run.
            Text text = new Text(HTMLUtil.getDecendantsText(listingDiv, true));
            SimpleTextBuilder.build(parent, text);
        }
    }
}
