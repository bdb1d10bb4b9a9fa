// Stand-in for the host's (Confluence's) API: the renderer of wiki fragments.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

/**
 * Renders wiki fragments with a renderer, in the given mode where the renderer supports modes.
 */
public class V2SubRenderer implements SubRenderer {

    private final Renderer renderer;

    public V2SubRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public String render(String wiki, RenderContext renderContext, RenderMode renderMode) {
        return renderer instanceof V2Renderer ? ((V2Renderer) renderer).render(wiki, renderContext, renderMode)
            : renderer.render(wiki, renderContext);
    }
}
