package com.k15t.scroll.text.model.template;

import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.util.List;

/**
 * Interface for text templates.
 * <p>
 * A template's main purpose is to provide renderers which render specific elements.
 */
public interface TextTemplate extends Template {

    /**
     * In DefaultTextTemplate this looks up the exact element class only. Superclasses are not
     * searched, and null is returned when no renderer is registered.
     */
    TextRenderer getRenderer(Class<?> elementType);

    /**
     * @return all resources that are needed by this text template to create the final build.
     */
    List<StaticResource> getStaticResources();

}
