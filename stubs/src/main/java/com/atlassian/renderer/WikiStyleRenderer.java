// Stand-in for the host's (Confluence's) API: the wiki markup renderer.
package com.atlassian.renderer;

/**
 * Converts wiki markup to XHTML.
 */
public interface WikiStyleRenderer {

    String convertWikiToXHtml(RenderContext renderContext, String wiki);
}
