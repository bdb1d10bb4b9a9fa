/*
 * Contract for license queries and the license check. DefaultScrollLicenseManager answers most of
 * these from the plugin license, returning null or false when none is installed.
 */
package com.k15t.scroll.confluence.license;

import java.util.Date;

public interface ScrollPluginLicenseManager {

    public boolean extendsMaxUsers();

    public Number getLicensedUserCount() throws IllegalStateException;

    public boolean isEvaluationLicense();

    public Date getEvaluationExpiry();

    public String getLicenseType();

    public Date getLicenseExpiry();

    public boolean isMaintenanceExpiresSoon();

    public String getLicensedPluginKey();

    public boolean needProductLicense();

    public String getLicenseManagementUrl();

    public void checkLicense() throws LicenseProblemException;
}
