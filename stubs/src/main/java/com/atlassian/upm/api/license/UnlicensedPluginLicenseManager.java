// Stand-in for the host's (UPM's) API: implementation of com.atlassian.upm.api.license.PluginLicenseManager.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** No licence is installed: always answers with an empty option. */
public class UnlicensedPluginLicenseManager implements PluginLicenseManager {

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
