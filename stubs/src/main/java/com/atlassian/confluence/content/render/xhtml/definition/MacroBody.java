// Stand-in for the host's (Confluence's) API: the body of a macro.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/**
 * The body of a macro definition.
 */
public interface MacroBody {

    /**
     * @return the body as it stands in storage format (the text of a plain-text body)
     */
    Streamable getStorageBodyStream();
}
