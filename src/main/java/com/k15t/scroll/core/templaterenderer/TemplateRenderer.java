package com.k15t.scroll.core.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * A TemplateRenderer can render a given template to a {@link Writer} or a string.
 */
public interface TemplateRenderer {

    /**
     * Renders the given template onto the writer
     *
     * @param templateName      the name of the template to render.
     * @param templateKey       the absolute template name to load the template from
     * @param context           The context of the template that is used as a model for the rendering process.
     * @param writer            the writer used to render the result onto.
     * @throws RenderingException when there is a problem with the given template name and template key
     * @throws IOException       when there is a problem with the rendering process.
     */
    void render( String templateName, String templateKey, Map<String, Object> context, Writer writer )
            throws RenderingException, IOException;

    /**
     * Renders the given template and returns it
     *
     * @param templateName      the name of the template to render.
     * @param context           The context of the template that is used as a model for the rendering process.
     * @throws RenderingException when there is a problem with the given template
     * @return the rendered template
     */
    String render( String templateName, Map<String, Object> context ) throws RenderingException;
}
