package com.k15t.scroll.confluence.services.i18n;

/**
 * Resolves I18n messages under the product's key prefix, so callers pass short keys like
 * 'my.message' instead of repeating the prefix.
 */
public interface ScopedI18nHelper {

    /**
     * Gets an I18n message scoped for this product. The given
     * key will just be extended by the product prefix.
     *
     * @param key
     *            The full I18n key without the product prefix, like
     *            'my.message'
     * @return The resolved I18n message
     */
    String getText(String key);

    /**
     * Gets an I18n message scoped for this product. The given
     * key will just be extended by the product prefix. The values are
     * passed on as the message's format arguments.
     *
     * @param key
     *            The full I18n key without the product prefix, like
     *            'my.message'
     * @param values
     *            Values that can be used to format the message
     * @return The resolved I18n message
     */
    String getText(String key, final Object... values);
}
