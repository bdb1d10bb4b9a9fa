/*
 * Renders web resources as Velocity templates before they are served. transform only wraps the
 * next resource. The wrapper renders its text when CharSequenceDownloadableResource calls its
 * transform(CharSequence) method. The Velocity context for that call is the default macro context
 * plus two entries: the scoped I18n helper under "scopedI18n" and the product info provider under
 * "scrollProductInfoProvider". Subclasses pass both through the constructor.
 */
package com.k15t.scroll.confluence.services.i18n.impl;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.util.Map;

import org.dom4j.Element;

/**
 * Renders web resources through Velocity with the scoped I18n helper and the product info provider in the context.
 */
public abstract class ScopedAngularTemplateTransformer implements WebResourceTransformer {

    private final ScopedI18nHelper scopedI18nHelper;
    private final ScrollProductInfoProvider scrollProductInfoProvider;

    public ScopedAngularTemplateTransformer(ScopedI18nHelper scopedI18nHelper,
                                            ScrollProductInfoProvider scrollProductInfoProvider) {
        this.scopedI18nHelper = scopedI18nHelper;
        this.scrollProductInfoProvider = scrollProductInfoProvider;
    }

    @Override
    public DownloadableResource transform(Element configElement, ResourceLocation location, String filePath, DownloadableResource nextResource) {
        // configElement, location and filePath are not consulted, so every resource this
        // transformer is applied to is rendered the same way.
        return new ScopedVelocityTranslatedDownloadableResource(nextResource);
    }

    /**
     * Not static, so each rendering can reach the outer instance's helper and provider.
     */
    private class ScopedVelocityTranslatedDownloadableResource extends CharSequenceDownloadableResource {

        public ScopedVelocityTranslatedDownloadableResource(DownloadableResource nextResource) {
            super(nextResource);
        }

        @Override
        protected String transform(CharSequence originalContent) {
            // A new context is built for each rendering, so entries added here never carry over
            // between resources.
            Map<String, Object> context = MacroUtils.defaultVelocityContext();

            // These key names are what templates refer to, e.g. $scopedI18n.getText('my.message'),
            // so renaming a key breaks the templates that use it.
            context.put("scopedI18n", scopedI18nHelper);
            context.put("scrollProductInfoProvider", scrollProductInfoProvider);

            return VelocityUtils.getRenderedContent(String.valueOf(originalContent), context);
        }
    }
}
