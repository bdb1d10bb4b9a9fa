/*
 * Binds the shared scoped JavaScript i18n transformer to this plugin. It passes the translation
 * resolver and product info provider unchanged to the base constructor and adds no behavior.
 */
package com.k15t.scroll.pdf.web.transformer;

import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

public class ScopedJsI18nTransformer extends com.k15t.scroll.confluence.services.i18n.impl.ScopedJsI18nTransformer {

    /**
     * @param i18nResolver - translation resolver
     */
    public ScopedJsI18nTransformer(I18nResolver i18nResolver, ScrollProductInfoProvider scrollProductInfoProvider) {
        super(i18nResolver, scrollProductInfoProvider);
    }
}
