/*
 * Binds the shared scoped Angular template transformer to this plugin. It passes the scoped i18n
 * helper and product info provider unchanged to the base constructor and adds no behavior.
 */
package com.k15t.scroll.pdf.web.transformer;

import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

public class ScopedAngularTemplateTransformer extends com.k15t.scroll.confluence.services.i18n.impl.ScopedAngularTemplateTransformer {

    public ScopedAngularTemplateTransformer(ScopedI18nHelper scopedI18nHelper, ScrollProductInfoProvider scrollProductInfoProvider) {
        super(scopedI18nHelper, scrollProductInfoProvider);
    }
}
