// Stand-in for the host's (Confluence's) API: the render context of a page.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;

/**
 * A render context for a piece of content (page, blog post, ...).
 */
public class PageContext extends RenderContext {

    private final ContentEntityObject entity;

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }
}
