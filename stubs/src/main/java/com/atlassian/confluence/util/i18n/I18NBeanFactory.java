// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.i18n.I18NBeanFactory.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

/** Gives the localized texts of a locale. */
public interface I18NBeanFactory {

    I18NBean getI18NBean(Locale locale);
}
