package com.k15t.scroll.pdf.web.admin;

/**
 * Shows a page with information helpful for support requests.
 */
public class SupportAction extends com.k15t.scroll.confluence.web.SupportAction {

}
