// Stand-in for the host's (Confluence's) API: com.atlassian.security.auth.trustedapps.UIDGenerator.
package com.atlassian.security.auth.trustedapps;

import java.util.UUID;

/** Creates unique ids of 32 upper-case hex digits. */
public class UIDGenerator {

    public static String generateUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
