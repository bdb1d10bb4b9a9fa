// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.ConfluenceSidManager.
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;

/** Gives the server id of the host. */
public interface ConfluenceSidManager {

    String getSid() throws ConfigurationException;
}
