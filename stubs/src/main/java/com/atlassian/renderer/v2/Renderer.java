// Stand-in for the host's (Confluence's) API: the wiki renderer.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

/**
 * Renders wiki markup.
 */
public interface Renderer {

    String render(String wiki, RenderContext renderContext);
}
