// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.upgrade.PluginUpgradeTask.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/** One upgrade step of a plugin, run once for its build number. */
public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
