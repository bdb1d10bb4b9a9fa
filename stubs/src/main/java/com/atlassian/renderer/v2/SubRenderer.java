// Stand-in for the host's (Confluence's) API: the renderer of wiki fragments.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

/**
 * Renders a fragment of wiki markup (e.g. a macro body) in a given render mode.
 */
public interface SubRenderer {

    String render(String wiki, RenderContext renderContext, RenderMode renderMode);
}
