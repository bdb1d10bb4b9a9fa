package com.k15t.scroll.text.model.template;

import com.k15t.scroll.text.renderer.AbstractTextRenderer;

import java.util.List;
import java.util.Map;

/**
 * A simple {@code TextTemplate} whose id can be set after construction.
 */
public class StorableTextTemplate extends DefaultTextTemplate {

    /**
     * Constructs a new {@code StorableTextTemplate} from the given arguments.
     *
     * @param name        the name of the template
     * @param renderers   a {@code Map} of renderers
     * @param pageLayouts a {@code Map} of page layouts
     * @param staticPages a {@code List} of static pages
     */
    public StorableTextTemplate(
            String id,
            String name,
            Map<Class<?>, AbstractTextRenderer> renderers,
            Map<String, PageLayout> pageLayouts,
            List<StaticPage> staticPages,
            List<StaticResource> resources,
            String css
    ) {
        super(id, name, renderers, pageLayouts, staticPages, resources, css);
    }

    public StorableTextTemplate(
            String name,
            Map<Class<?>, AbstractTextRenderer> renderers,
            Map<String, PageLayout> pageLayouts,
            List<StaticPage> staticPages,
            List<StaticResource> resources,
            String css
    ) {
        // The id stays null until setId is called.
        super(name, renderers, pageLayouts, staticPages, resources, css);
    }

    /**
     * Writes the protected id inherited from DefaultTextTemplate. This is the only way shown to
     * change an id after construction.
     */
    public void setId(final String id) {
        this.id = id;
    }
}
