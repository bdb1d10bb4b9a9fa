// Stand-in for the host's (Confluence's) API: the conversion context built on a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversion context that takes its entity and output type from a render context (normally a {@link PageContext}).
 */
public class DefaultConversionContext implements ConversionContext {

    private final RenderContext renderContext;
    private final String outputDeviceType;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public DefaultConversionContext(RenderContext renderContext) {
        this(renderContext, "desktop");
    }

    public DefaultConversionContext(RenderContext renderContext, String outputDeviceType) {
        this.renderContext = renderContext;
        this.outputDeviceType = outputDeviceType;
    }

    @Override
    public ContentEntityObject getEntity() {
        PageContext pageContext = getPageContext();
        return pageContext != null ? pageContext.getEntity() : null;
    }

    @Override
    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }

    @Override
    public String getOutputType() {
        return renderContext.getOutputType();
    }

    @Override
    public String getOutputDeviceType() {
        return outputDeviceType;
    }

    @Override
    public String getPropertyAsString(String key) {
        Object value = properties.get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
