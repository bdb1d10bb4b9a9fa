// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.spaces.SpaceLogo.
package com.atlassian.confluence.spaces;

/** The logo image of a space or of the site. */
public class SpaceLogo {

    private final String downloadPath;

    public SpaceLogo(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
