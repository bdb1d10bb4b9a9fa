/*
 * Adds nothing to its scoped i18n base action; all behavior is inherited.
 */
package com.k15t.scroll.pdf.web.admin;

import com.k15t.scroll.confluence.web.AbstractScopedI18nAction;

public class GlobalExportSchemesManagementAction extends AbstractScopedI18nAction {

}
