// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceDescription.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

/** The description of a space, or the global one; it can hold attachments. */
public class SpaceDescription extends ContentEntityObject {
}
