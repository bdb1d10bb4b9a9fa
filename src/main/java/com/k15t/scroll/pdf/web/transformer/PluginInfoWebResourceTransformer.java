/*
 * Binds the shared plugin info web resource transformer to this plugin by passing its product info
 * provider to the base constructor.
 */
package com.k15t.scroll.pdf.web.transformer;

import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

public class PluginInfoWebResourceTransformer extends com.k15t.scroll.confluence.web.PluginInfoWebResourceTransformer {

    public PluginInfoWebResourceTransformer(ScrollProductInfoProvider scrollProductInfoProvider) {
        super(scrollProductInfoProvider);
    }
}
