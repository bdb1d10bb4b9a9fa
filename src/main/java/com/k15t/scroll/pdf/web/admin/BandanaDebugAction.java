package com.k15t.scroll.pdf.web.admin;

/**
 * Shows the content of Bandana for debugging.
 */
public class BandanaDebugAction extends com.k15t.scroll.confluence.web.BandanaDebugAction {

}
