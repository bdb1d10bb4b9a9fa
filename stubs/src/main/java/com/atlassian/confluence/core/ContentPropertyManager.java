// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.ContentPropertyManager.
package com.atlassian.confluence.core;

/** Text properties stored per content entity. */
public interface ContentPropertyManager {

    String getTextProperty(ContentEntityObject entity, String key);

    void setTextProperty(ContentEntityObject entity, String key, String value);

    void removeProperty(ContentEntityObject entity, String key);
}
