// Stand-in for the host's (Confluence's) API: com.atlassian.license.LicenseManager.
package com.atlassian.license;

import java.util.Collections;
import java.util.Map;

/** Holds the host's product licences: a 500-user commercial Confluence licence. */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Map<String, License> licenses =
            Collections.singletonMap("CONF", new InMemoryLicense(LicenseType.COMMERCIAL, 500, 1));

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    public License getLicense(String product) {
        return licenses.get(product);
    }
}
