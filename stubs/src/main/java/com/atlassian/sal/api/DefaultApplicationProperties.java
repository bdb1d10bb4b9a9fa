// Stand-in for the host's (SAL's) API: implementation of com.atlassian.sal.api.ApplicationProperties.
package com.atlassian.sal.api;

import java.io.File;

/** Answers the base URL set by the host start, and a home directory in the temp directory. */
public class DefaultApplicationProperties implements ApplicationProperties {

    private volatile String baseUrl = "http://localhost:8090/confluence";
    private final File homeDirectory = new File(System.getProperty("java.io.tmpdir"), "confluence-home");

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Every mode gives the full base URL.
     */
    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public File getHomeDirectory() {
        return homeDirectory;
    }
}
