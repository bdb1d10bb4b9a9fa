/*
 * Runs a subclass's Scroll-specific transformation of the reader, but only during a Scroll render.
 * It falls back to the text read from the reader when Scroll mode is off, when the subclass
 * returns null, or when the subclass throws a RuntimeException.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScrollTransformer implements Transformer {

    private static final Logger logger = LoggerFactory.getLogger(AbstractScrollTransformer.class);


    /**
     * Declared final so that subclasses cannot skip the mode check or the fallback; they implement
     * only transformForScroll.
     */
    @Override
    public final String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException {
        if (ScrollRenderContext.isRenderedForScroll()) {
            try {
                String output = this.transformForScroll(reader, conversionContext);
                if (output != null) {
                    return output;
                }
            } catch (RuntimeException e) {
                logger.error("Could not transform in Scroll Mode.", e);
            }
        }

        // if transforming is not successful, transformation returns null and fallback returns the input reader text.
        try {
            // IOUtils.toString reads from the reader's current position, so this returns the
            // complete input only when transformForScroll has not consumed it.
            return IOUtils.toString(reader);
        } catch (IOException e) {
            throw new XhtmlException(e);
        }
    }

    protected abstract String transformForScroll(Reader reader, ConversionContext conversionContext) throws XhtmlException;

}
