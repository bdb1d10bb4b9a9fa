// Stand-in for the host's (Confluence's) API: a step of a render chain.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.Reader;

/**
 * Transforms content read from a reader, e.g. in the storageToView chain.
 */
public interface Transformer {

    String transform(Reader input, ConversionContext conversionContext) throws XhtmlException;
}
