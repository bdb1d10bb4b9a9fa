// Stand-in for the host's (SAL's) API: implementation of com.atlassian.sal.api.ApplicationProperties.
package com.atlassian.sal.api;

import java.io.File;

/** Answers the base URL and home directory set by the host start. */
public class DefaultApplicationProperties implements ApplicationProperties {

    private volatile String baseUrl = "http://localhost:8090/confluence";
    private volatile File homeDirectory = new File(System.getProperty("java.io.tmpdir"), "confluence-home");

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setHomeDirectory(File homeDirectory) {
        this.homeDirectory = homeDirectory;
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
