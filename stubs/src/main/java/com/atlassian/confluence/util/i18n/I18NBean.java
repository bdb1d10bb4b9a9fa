// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.i18n.I18NBean.
package com.atlassian.confluence.util.i18n;

/** Localized texts of one locale. */
public interface I18NBean {

    String getText(String key, Object[] args);
}
