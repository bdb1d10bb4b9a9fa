// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.message.I18nResolver.
package com.atlassian.sal.api.message;

import java.io.Serializable;

/** Resolves i18n keys to text. */
public interface I18nResolver {

    String getText(String key);

    String getText(String key, Serializable... arguments);
}
