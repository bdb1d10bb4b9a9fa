// Stand-in for the host's (Confluence's) API: a plain-text macro body.
package com.atlassian.confluence.content.render.xhtml.definition;

import com.atlassian.confluence.content.render.xhtml.Streamable;

/**
 * A plain-text macro body: kept as text, stored as CDATA.
 */
public class PlainTextMacroBody implements MacroBody {

    private final String body;

    public PlainTextMacroBody(String body) {
        this.body = body;
    }

    @Override
    public Streamable getStorageBodyStream() {
        return writer -> writer.write(body != null ? body : "");
    }
}
