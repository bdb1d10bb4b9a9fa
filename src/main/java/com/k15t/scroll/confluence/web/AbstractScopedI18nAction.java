/*
 * A space-action base that gives views scoped message lookups and plugin identity values, taken
 * from two injected collaborators, while action() just returns SUCCESS. Each getter delegates
 * straight to ScopedI18nHelper or ScrollProductInfoProvider, so both fields must be injected
 * before any getter is called, or it throws a NullPointerException.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractScopedI18nAction extends AbstractSpaceAction {

    @Autowired private ScopedI18nHelper scopedI18nHelper;
    @Autowired private ScrollProductInfoProvider scrollProductInfoProvider;

    public String action() {
        return SUCCESS;
    }

    public String getScopedText(String key) {
        return scopedI18nHelper.getText(key);
    }

    public String getScopedText(String key, Object... args) {
        return scopedI18nHelper.getText(key, args);
    }

    /**
     * Makes the same helper call as getScopedText, so the plain and HTML variants return identical
     * strings.
     */
    public String getScopedTextAsHtml(String key) {
        return scopedI18nHelper.getText(key);
    }

    public String getScopedTextAsHtml(String key, Object... args) {
        return scopedI18nHelper.getText(key, args);
    }

    public String getPluginKey() {
        return scrollProductInfoProvider.getPluginKey();
    }

    public String getShortPluginKey() {
        return scrollProductInfoProvider.getShortPluginKey();
    }

    public String getBasePath() {
        return scrollProductInfoProvider.getBasePath();
    }

    public final ScopedI18nHelper getScopedI18nHelper() {
        return scopedI18nHelper;
    }

    public ScrollProductInfoProvider getScrollProductInfoProvider() {
        return scrollProductInfoProvider;
    }
}
