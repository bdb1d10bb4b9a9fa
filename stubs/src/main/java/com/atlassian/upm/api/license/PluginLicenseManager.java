// Stand-in for the host's (UPM's) API: com.atlassian.upm.api.license.PluginLicenseManager.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Gives the licence installed for the calling plugin. */
public interface PluginLicenseManager {

    Option<PluginLicense> getLicense();
}
