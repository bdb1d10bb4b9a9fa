// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.setup.settings.Settings.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.util.http.ConfluenceHttpParameters;

/** Global settings of the host. */
public class Settings {

    private String baseUrl = "http://localhost:8090";
    private String siteTitle = "Confluence";
    private long attachmentMaxSize = 100L * 1024 * 1024;
    private final ConfluenceHttpParameters confluenceHttpParameters = new ConfluenceHttpParameters();

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }

    public void setSiteTitle(String siteTitle) {
        this.siteTitle = siteTitle;
    }

    /** In bytes. */
    public long getAttachmentMaxSize() {
        return attachmentMaxSize;
    }

    public void setAttachmentMaxSize(long attachmentMaxSize) {
        this.attachmentMaxSize = attachmentMaxSize;
    }

    /**
     * Fixed in this stub, unlike Confluence, where the default encoding is an administration
     * setting.
     */
    public String getDefaultEncoding() {
        return "UTF-8";
    }

    /**
     * Fixed in this stub, unlike Confluence, where the default language is configurable.
     */
    public String getGlobalDefaultLocale() {
        return "en_GB";
    }

    public boolean isDisableLogo() {
        return false;
    }

    public ConfluenceHttpParameters getConfluenceHttpParameters() {
        return confluenceHttpParameters;
    }
}
