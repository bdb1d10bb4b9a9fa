// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.message.Message.
package com.atlassian.sal.api.message;

/** A message reported by an upgrade task. */
public interface Message {
}
