// Stand-in for the host's (Confluence's) API: the renderer that turns storage format into view HTML.
package com.atlassian.confluence.content.render.xhtml;

/**
 * Renders content to HTML.
 */
public interface Renderer {

    String render(String storage, ConversionContext conversionContext);
}
