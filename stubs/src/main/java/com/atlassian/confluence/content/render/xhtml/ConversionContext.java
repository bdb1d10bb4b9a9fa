// Stand-in for the host's (Confluence's) API: the context of one storage-to-view conversion.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/**
 * The content being converted, its output type and device, and properties that the render chain shares.
 */
public interface ConversionContext {

    ContentEntityObject getEntity();

    PageContext getPageContext();

    String getOutputType();

    String getOutputDeviceType();

    String getPropertyAsString(String key);

    void setProperty(String key, Object value);
}
