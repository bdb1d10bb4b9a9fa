// Stand-in for the host's (Confluence's) API: a component of the wiki renderer.
package com.atlassian.renderer.v2.components;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

/**
 * One step of wiki rendering.
 */
public interface RendererComponent {

    boolean shouldRender(RenderMode renderMode);

    String render(String wiki, RenderContext renderContext);
}
