// Stand-in for the host's (Confluence's) API: the view renderer (storage format to view HTML, through the storageToView transformer chain).
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Renders storage format to view HTML: the storage transformers run on the storage XHTML, then macros, links and
 * images are converted by {@link XhtmlContent#convertStorageToView}, then the view transformers run on the HTML.
 */
public class ViewRenderer implements Renderer {

    private final XhtmlContent xhtmlContent;
    private List<Transformer> storageTransformers = new ArrayList<Transformer>();
    private List<Transformer> viewTransformers = new ArrayList<Transformer>();

    public ViewRenderer(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setStorageTransformers(List<Transformer> storageTransformers) {
        this.storageTransformers = storageTransformers;
    }

    public void setViewTransformers(List<Transformer> viewTransformers) {
        this.viewTransformers = viewTransformers;
    }

    @Override
    public String render(String storage, ConversionContext conversionContext) {
        try {
            String content = transform(storageTransformers, storage, conversionContext);
            content = xhtmlContent.convertStorageToView(content, conversionContext);
            return transform(viewTransformers, content, conversionContext);
        } catch (XhtmlException | XMLStreamException e) {
            throw new IllegalStateException("Could not render content " + conversionContext.getEntity(), e);
        }
    }

    private static String transform(List<Transformer> transformers, String content, ConversionContext conversionContext)
        throws XhtmlException {
        for (Transformer transformer : transformers) {
            content = transformer.transform(new StringReader(content), conversionContext);
        }
        return content;
    }
}
