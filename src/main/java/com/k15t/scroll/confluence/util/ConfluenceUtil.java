/*
 * Static helpers that return a temp directory under the application home, creating it when
 * missing, and check whether the running Confluence is at least 5.0.0.
 */
package com.k15t.scroll.confluence.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.osgi.Version;
import com.atlassian.upm.osgi.impl.Versions;

import java.io.File;

public class ConfluenceUtil {

    private static final String RELATIVE_TEMP_DIR = "temp";

    public static File getConfluenceTempDir(final ApplicationProperties applicationProperties) {
        File tempDir = new File(applicationProperties.getHomeDirectory(), RELATIVE_TEMP_DIR);
        if (!tempDir.isDirectory()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    public static boolean isConfluence5OrLater() {
        Version currentVersion = Versions.fromString(GeneralUtil.getVersionNumber());
        Version compatible = Versions.fromString("5.0.0");
        // compareTo is at most zero when 5.0.0 is not newer than the current version, so 5.0.0
        // itself counts as compatible.
        return (compatible.compareTo(currentVersion) <= 0);
    }

}
