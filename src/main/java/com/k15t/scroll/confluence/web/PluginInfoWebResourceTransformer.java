/*
 * Wraps each downloadable web resource so that, when the text is served, placeholder tokens are
 * replaced with plugin identity values from ScrollProductInfoProvider. transform() returns the
 * wrapper around the next resource in the chain, and the inner class reads the original content
 * and replaces SCROLL-PLUGIN-KEY, SCROLL-SHORT-PLUGIN-KEY and SCROLL-EXPORTER-KEY in one pass.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public abstract class PluginInfoWebResourceTransformer implements WebResourceTransformer {

    private final ScrollProductInfoProvider scrollProductInfoProvider;


    public PluginInfoWebResourceTransformer(ScrollProductInfoProvider scrollProductInfoProvider) {
        this.scrollProductInfoProvider = scrollProductInfoProvider;
    }


    @Override
    public DownloadableResource transform(Element configElement, ResourceLocation location, String filePath, DownloadableResource nextResource) {
        return new PluginInfoAwareDownloadableResource(nextResource);
    }


    public class PluginInfoAwareDownloadableResource extends CharSequenceDownloadableResource {

        protected PluginInfoAwareDownloadableResource(DownloadableResource originalResource) {
            super(originalResource);
        }

        @Override
        public CharSequence transform(CharSequence originalContent) {
            String search1 = "SCROLL-PLUGIN-KEY";
            String replace1 = scrollProductInfoProvider.getPluginKey();
            String search2 = "SCROLL-SHORT-PLUGIN-KEY";
            String replace2 = scrollProductInfoProvider.getShortPluginKey();
            String search3 = "SCROLL-EXPORTER-KEY";
            String replace3 = scrollProductInfoProvider.getExporterKey();
            // replaceEach scans the text once, so text inserted by a replacement is not searched
            // again; if a provider value is null, that token stays in the output unchanged.
            return StringUtils.replaceEach(originalContent.toString(), new String[]{search1, search2, search3}, new String[]{replace1, replace2, replace3});
        }
    }


}
