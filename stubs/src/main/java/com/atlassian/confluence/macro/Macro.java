// Stand-in for the host's (Confluence's) API: the XHTML macro.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/**
 * A macro of storage-format content, executed when the content is rendered to view HTML.
 */
public interface Macro {

    /** How the body of a macro is given. */
    enum BodyType {
        NONE, PLAIN_TEXT, RICH_TEXT
    }

    /** Whether a macro's output is inline or a block. */
    enum OutputType {
        INLINE, BLOCK
    }

    /**
     * @param body the text of a plain-text body, the view HTML of a rich-text body
     */
    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
        throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
