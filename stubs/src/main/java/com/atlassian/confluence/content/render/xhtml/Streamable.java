// Stand-in for the host's (Confluence's) API: content that writes itself to a writer.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;

/**
 * Content that can be written out, e.g. the storage form of a macro body.
 */
public interface Streamable {

    void writeTo(Writer writer) throws IOException;
}
