// Stand-in for the host's (Confluence's) API: com.atlassian.license.LicenseType.
package com.atlassian.license;

/** Kind of a product licence; this host only knows the commercial one. */
public class LicenseType {

    public static final LicenseType COMMERCIAL = new LicenseType("Commercial", "COMMERCIAL");

    private final String niceName;
    private final String newLicenseTypeName;

    private LicenseType(String niceName, String newLicenseTypeName) {
        this.niceName = niceName;
        this.newLicenseTypeName = newLicenseTypeName;
    }

    public String getNiceName() {
        return niceName;
    }

    public String getNewLicenseTypeName() {
        return newLicenseTypeName;
    }
}
