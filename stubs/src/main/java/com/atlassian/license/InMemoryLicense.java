// Stand-in for the host's (Confluence's) API: in-memory License.
package com.atlassian.license;

/** A licence held as plain values. */
class InMemoryLicense implements License {

    private final LicenseType licenseType;
    private final int users;
    private final int permittedClusteredNodes;

    InMemoryLicense(LicenseType licenseType, int users, int permittedClusteredNodes) {
        this.licenseType = licenseType;
        this.users = users;
        this.permittedClusteredNodes = permittedClusteredNodes;
    }

    @Override
    public LicenseType getLicenseType() {
        return licenseType;
    }

    @Override
    public int getPermittedClusteredNodes() {
        return permittedClusteredNodes;
    }

    @Override
    public int getUsers() {
        return users;
    }
}
