// Stand-in for the host's (UPM's) API: com.atlassian.upm.api.license.entity.PluginLicense.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/** A plugin licence. */
public interface PluginLicense {

    /**
     * Declares only part of UPM's PluginLicense methods.
     */
    String getPluginKey();

    LicenseType getLicenseType();

    boolean isEvaluation();

    boolean isUnlimitedNumberOfUsers();

    Option<Integer> getMaximumNumberOfUsers();

    Option<DateTime> getExpiryDate();

    Option<DateTime> getMaintenanceExpiryDate();

    Option<LicenseError> getError();
}
