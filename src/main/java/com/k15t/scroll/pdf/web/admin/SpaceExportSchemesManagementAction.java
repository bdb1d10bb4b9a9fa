/*
 * Adds nothing to its space-scoped i18n base action; all behavior is inherited.
 */
package com.k15t.scroll.pdf.web.admin;

import com.k15t.scroll.confluence.web.AbstractSpacedScopedI18nAction;

public class SpaceExportSchemesManagementAction extends AbstractSpacedScopedI18nAction {

}
