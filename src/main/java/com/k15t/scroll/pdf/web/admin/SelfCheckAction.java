/*
 * Adds nothing to its self-check base action; all behavior is inherited.
 */
package com.k15t.scroll.pdf.web.admin;

import com.k15t.scroll.confluence.web.AbstractSelfCheckAction;

public class SelfCheckAction extends AbstractSelfCheckAction {

}
