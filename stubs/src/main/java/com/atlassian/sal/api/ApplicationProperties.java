// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.ApplicationProperties.
package com.atlassian.sal.api;

import java.io.File;

/** Properties of the host application. */
public interface ApplicationProperties {

    String getBaseUrl();

    String getBaseUrl(UrlMode urlMode);

    File getHomeDirectory();
}
