/*
 * Adapts the Atlassian template renderer to the product's own TemplateRenderer interface. Both
 * render methods delegate to the wrapped engine and wrap its RenderingException in the product's
 * RenderingException.
 */
package com.k15t.scroll.confluence.templaterenderer;

import com.k15t.scroll.core.templaterenderer.RenderingException;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class AtlassianTemplateRenderer implements TemplateRenderer {

    private final com.atlassian.templaterenderer.TemplateRenderer renderEngine;

    public AtlassianTemplateRenderer(com.atlassian.templaterenderer.TemplateRenderer renderEngine) {

        this.renderEngine = renderEngine;
    }

    @Override
    public void render(String scrollTemplateId, String templateLocation, Map<String, Object> parameters, Writer writer)
            throws RenderingException, IOException {

        try {
            renderEngine.render(templateLocation, parameters, writer);
        } catch (com.atlassian.templaterenderer.RenderingException e) {
            throw new RenderingException(e);
        }
    }

    @Override
    public String render(String velocityMarkup, Map<String, Object> parameters) throws RenderingException {

        try {
            return renderEngine.renderFragment(velocityMarkup, parameters);
        } catch (com.atlassian.templaterenderer.RenderingException e) {
            throw new RenderingException(e);
        }
    }
}
