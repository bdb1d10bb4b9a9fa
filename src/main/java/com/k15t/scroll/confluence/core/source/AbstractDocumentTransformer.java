/*
 * Parses the incoming storage text into a JDOM document and passes it to the subclass hook, but
 * only while ScrollRenderContext reports a Scroll render. If Scroll mode is off, parsing fails or
 * the subclass returns null, it returns the original text from the reader instead. A successful
 * result is cut down to the content of the XHTML body element when that wrapper is present, so the
 * output can stand in for the input fragment.
 */
package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.util.TagsoupUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDocumentTransformer implements Transformer {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    @Override
    public String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException {
        if (ScrollRenderContext.isRenderedForScroll()) {
            try {
                logger.debug("Render Chain: Parsing source HTML to document - {}", conversionContext.getEntity());
                Document document = TagsoupUtil.getCleanHtmlDoc(reader);
                logger.debug("Render Chain: Parsing to document finished - {}", conversionContext.getEntity());
                String transformedInput = transform(document, conversionContext);
                if (transformedInput != null) {
                    // substringBetween returns null when either the namespaced html/body prefix or
                    // the closing body tag is missing, and an empty string for an empty body; both
                    // cases return the whole string. For example, the prefix followed by
                    // "<p>x</p></body></html>" yields "<p>x</p>".
                    String transformedInputBodyContent = StringUtils.substringBetween(transformedInput,
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:html=\"http://www.w3.org/1999/xhtml\"><body>", "</body>");
                    if (StringUtils.isNotEmpty(transformedInputBodyContent)) {
                        return transformedInputBodyContent;
                    } else {
                        return transformedInput;
                    }
                }
            } catch (JDOMException e) {
                logger.error("Could not transform to document", e);
            } catch (IOException e) {
                logger.error("Could not transform to document", e);
            }
        }

        // if transforming is not successful, transformation returns null and fallback returns the input reader text.

        StringWriter output = new StringWriter();
        try {
            // The parser may already have consumed the reader, so it is rewound before copying. A
            // Reader that does not support reset throws IOException, which is rethrown as
            // XhtmlException.
            reader.reset();
            IOUtils.copy(reader, output);
        } catch (IOException e) {
            throw new XhtmlException(e);
        }
        return output.toString();
    }

    /**
     * Return null to keep the input unchanged; otherwise return the serialized document text.
     */
    protected abstract String transform(Document document, ConversionContext conversionContext) throws XhtmlException;

}
