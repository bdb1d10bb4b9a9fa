/*
 * Reports whether the running Confluence build number falls in the half-open range 4532 to 5508,
 * returning false when the build number is not numeric.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.util.GeneralUtil;

public class AbstractResourceLoadingConfigAction extends AbstractScopedI18nAction {

    public boolean hasBrokenTrustedApps() {
        try {
            long currentBuildNumber = Long.parseLong(GeneralUtil.getBuildNumber());
            return 4532 <= currentBuildNumber && currentBuildNumber < 5508;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
