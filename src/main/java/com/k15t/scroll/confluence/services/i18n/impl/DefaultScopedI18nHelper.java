/*
 * Resolves message keys through the SAL I18nResolver after adding the product's I18n key prefix,
 * which createFullKey reads from ScrollProductInfoProvider. Both getText variants build the key
 * through createFullKey. The varargs variant copies its arguments into a Serializable array for
 * the resolver, and without arguments it delegates to the single-argument variant.
 */
package com.k15t.scroll.confluence.services.i18n.impl;

import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultScopedI18nHelper
    implements ScopedI18nHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private I18nResolver i18nResolver;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Override
    public String getText(String key) {
        return i18nResolver.getText(createFullKey(key));
    }

    @Override
    public String getText(String key, Object... parameters) {
        // A null or empty parameter array takes the no-argument path, so getText(key) and
        // getText(key, new Object[0]) resolve the same message.
        if (parameters != null && parameters.length > 0) {
            Serializable[] serializableParams = new Serializable[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] instanceof Serializable) {
                    serializableParams[i] = (Serializable) parameters[i];
                } else {
                    // A marker text takes the place of the argument rather than dropping it, so
                    // the array keeps its length and later placeholders still get their own
                    // values.
                    serializableParams[i] = "[UNSERIALIZABLE - SEE LOG]";
                    logger.error("Got unserializable parameter: " + parameters[i]);
                }
            }
            return i18nResolver.getText(createFullKey(key), serializableParams);
        } else {
            return getText(key);
        }
    }

    private String createFullKey(String key) {
        String prefix = scrollProductInfoProvider.getI18nKeyPrefix();
        // A key that already starts with the prefix is returned as is, so the prefix is never
        // doubled; with prefix "p." both "msg" and "p.msg" become "p.msg".
        if (StringUtils.startsWith(key, prefix)) {
            return key;
        }

        return prefix + key;
    }
}
