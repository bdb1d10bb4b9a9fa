/*
 * Variant of the templates admin action that is not tied to a space. It returns no space and an
 * empty space key fragment, and it lists templates under the exporter key from the injected
 * product info provider. The i18n helper is also field-injected and supplied to the base class.
 */
package com.k15t.scroll.pdf.web.admin;

import com.atlassian.confluence.spaces.Space;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class GlobalTemplatesAction extends AbstractTemplatesAction {

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    public String getActionUrlSegment() {
        return "admin/scroll-pdf";
    }

    public String getSpaceKeyParam() {
        // Empty, so the links a view builds carry no key parameter.
        return "";
    }

    @Override
    public Space getSpace() {
        // Returning null marks this action as not bound to any space.
        return null;
    }

    @Override
    protected String getExporterKey() {
        return this.scrollProductInfoProvider.getExporterKey();
    }

    public String getPageTitleScopedI18nKey() {
        return "global.admin.templates.title";
    }

    @Override
    public ScopedI18nHelper getScopedI18nHelper() {
        return scopedI18nHelper;
    }

    public ScrollProductInfoProvider getScrollProductInfoProvider() {
        return scrollProductInfoProvider;
    }
}
