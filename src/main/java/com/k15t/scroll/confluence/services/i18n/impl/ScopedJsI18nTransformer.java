package com.k15t.scroll.confluence.services.i18n.impl;

import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformer;
import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Translates JavaScript resources: each {@code AJS.I18n.getText("key")} becomes the quoted text of
 * the key, and each {@code AJS.I18n.getText("key", args...)} becomes {@code AJS.format("text", args...)}.
 * Keys are scoped like the scoped I18n helper does it: the product's i18n key prefix is added
 * unless the key already starts with it.
 */
public abstract class ScopedJsI18nTransformer implements WebResourceTransformer {

    private static final Pattern GET_TEXT_CALL =
            Pattern.compile("AJS\\.I18n\\.getText\\(\\s*(['\"])([\\w.\\-]+)\\1\\s*([,)])");

    private final I18nResolver i18nResolver;
    private final ScrollProductInfoProvider scrollProductInfoProvider;


    public ScopedJsI18nTransformer(I18nResolver i18nResolver, ScrollProductInfoProvider scrollProductInfoProvider) {
        this.i18nResolver = i18nResolver;
        this.scrollProductInfoProvider = scrollProductInfoProvider;
    }


    @Override
    public DownloadableResource transform(Element configElement, ResourceLocation location, String filePath, DownloadableResource nextResource) {
        return new ScopedJsI18nDownloadableResource(nextResource);
    }


    private class ScopedJsI18nDownloadableResource extends CharSequenceDownloadableResource {

        public ScopedJsI18nDownloadableResource(DownloadableResource nextResource) {
            super(nextResource);
        }

        @Override
        protected String transform(CharSequence originalContent) {
            String prefix = scrollProductInfoProvider.getI18nKeyPrefix();
            Matcher matcher = GET_TEXT_CALL.matcher(originalContent);
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                String key = matcher.group(2);
                String text = i18nResolver.getText(StringUtils.startsWith(key, prefix) ? key : prefix + key);
                String literal = "\"" + StringEscapeUtils.escapeEcmaScript(text) + "\"";
                // With arguments the call stays open, and its remaining arguments follow the text.
                String replacement = ")".equals(matcher.group(3)) ? literal : "AJS.format(" + literal + ",";
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(result);
            return result.toString();
        }
    }
}
