// Stand-in for the host's (Confluence's) API: the wiki renderer.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.components.RendererComponent;

import java.util.List;

/**
 * Renders wiki markup by passing it through each renderer component that the render mode allows, in order.
 */
public class V2Renderer implements Renderer {

    private final List<RendererComponent> components;

    public V2Renderer(List<RendererComponent> components) {
        this.components = components;
    }

    @Override
    public String render(String wiki, RenderContext renderContext) {
        return render(wiki, renderContext, RenderMode.ALL);
    }

    public String render(String wiki, RenderContext renderContext, RenderMode renderMode) {
        String result = wiki;
        for (RendererComponent component : components) {
            if (component.shouldRender(renderMode)) {
                result = component.render(result, renderContext);
            }
        }
        return result;
    }
}
