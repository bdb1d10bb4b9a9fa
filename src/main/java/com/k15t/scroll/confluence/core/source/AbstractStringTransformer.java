/*
 * Reads the whole input into a string first. Then, during a Scroll render only, it passes that
 * string to the subclass hook. When Scroll mode is off or the hook returns null, the buffered text
 * is returned unchanged; because the input is buffered before the hook runs, the fallback always
 * has the complete text.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

public abstract class AbstractStringTransformer implements Transformer {

    @Override
    public String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException {
        final StringWriter output = new StringWriter();
        try {
            // A read failure is rethrown as XhtmlException before any transformation is tried.
            IOUtils.copy(reader, output);
        } catch (IOException e) {
            throw new XhtmlException(e);
        }

        if (ScrollRenderContext.isRenderedForScroll()) {
            String transformedInput = transform(output.toString(), conversionContext);
            if (transformedInput != null) {
                return transformedInput;
            }
        }

        // if transforming is not successful, transformation returns null and fallback returns the input reader text.
        return output.toString();
    }

    protected abstract String transform(String input, ConversionContext conversionContext) throws XhtmlException;

}
