/*
 * Space-scoped variant of the templates admin action. The space is injected through SpaceAware,
 * and the action declares that it needs both a space and view permission. Templates are listed for
 * this space under the exporter key from the injected product info provider.
 */
package com.k15t.scroll.pdf.web.admin;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class SpaceTemplatesAction extends AbstractTemplatesAction implements SpaceAware {

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    private Space space;


    public String getActionUrlSegment() {
        return "spaces/scroll-pdf";
    }

    public String getSpaceKeyParam() {
        // Dereferences the space, so setSpace must have run first. For a space with key DOC this
        // yields "&key=DOC".
        return "&key=" + space.getKey();
    }

    @Override
    protected String getExporterKey() {
        return this.scrollProductInfoProvider.getExporterKey();
    }

    public String getPageTitleScopedI18nKey() {
        return "space.admin.templates.title";
    }

    @Override
    public void setSpace(Space space) {
        // Stores the space passed through SpaceAware; getSpace and getSpaceKeyParam read it.
        this.space = space;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public Space getSpace() {
        return this.space;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public ScopedI18nHelper getScopedI18nHelper() {
        return this.scopedI18nHelper;
    }

    public ScrollProductInfoProvider getScrollProductInfoProvider() {
        return this.scrollProductInfoProvider;
    }
}
