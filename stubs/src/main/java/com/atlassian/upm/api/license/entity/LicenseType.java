// Stand-in for the host's (UPM's) API: com.atlassian.upm.api.license.entity.LicenseType.
package com.atlassian.upm.api.license.entity;

/** Kind of a plugin licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, HOSTED, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, TESTING
}
