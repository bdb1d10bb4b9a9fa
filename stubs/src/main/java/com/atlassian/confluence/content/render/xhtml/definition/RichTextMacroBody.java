// Stand-in for the host's (Confluence's) API: a rich-text macro body.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/**
 * A rich-text macro body: storage XHTML.
 */
public class RichTextMacroBody implements MacroBody {

    private final String body;

    public RichTextMacroBody(String body) {
        this.body = body;
    }

    @Override
    public Streamable getStorageBodyStream() {
        return writer -> writer.write(body != null ? body : "");
    }
}
