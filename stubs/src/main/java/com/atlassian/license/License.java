// Stand-in for the host's (Confluence's) API: com.atlassian.license.License.
package com.atlassian.license;

/** A product licence of the host. */
public interface License {

    LicenseType getLicenseType();

    int getPermittedClusteredNodes();

    int getUsers();
}
