// Stand-in for the host's (Confluence's) API: I18NBeanFactory reading a resource bundle.
package com.atlassian.confluence.util.i18n;

import com.opensymphony.xwork.util.LocalizedTextUtil;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Reads texts from the resource bundle of the given base name (e.g. the plug-in's i18n bundle). The bundle also
 * becomes a default bundle of the host's actions (ConfluenceActionSupport.getTextStatic and getText).
 */
public class InMemoryI18NBeanFactory implements I18NBeanFactory {

    public InMemoryI18NBeanFactory(String bundleName) {
        LocalizedTextUtil.addDefaultResourceBundle(bundleName);
    }

    /** Texts are MessageFormat patterns; a missing key gives the key itself. */
    @Override
    public I18NBean getI18NBean(Locale locale) {
        return (key, args) -> {
            try {
                return LocalizedTextUtil.findDefaultText(key, locale, args);
            } catch (MissingResourceException e) {
                return key;
            }
        };
    }
}
