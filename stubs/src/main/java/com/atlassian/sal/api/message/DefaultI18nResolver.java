// Stand-in for the host's (SAL's) API: implementation of com.atlassian.sal.api.message.I18nResolver.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

/** Reads texts from the given i18n bundle; an unknown key is its own text. */
public class DefaultI18nResolver implements I18nResolver {

    private final Properties messages;

    public DefaultI18nResolver(Properties messages) {
        this.messages = messages;
    }

    @Override
    public String getText(String key) {
        return messages.getProperty(key, key);
    }

    /**
     * Fills the arguments into the text with {@link MessageFormat}.
     */
    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
