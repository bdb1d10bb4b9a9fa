// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.http.ConfluenceHttpParameters.
package com.atlassian.confluence.util.http;

/** Timeouts in milliseconds for the host's outgoing HTTP requests. */
public class ConfluenceHttpParameters {

    public int getConnectionTimeout() {
        return 10000;
    }

    public int getSocketTimeout() {
        return 10000;
    }
}
