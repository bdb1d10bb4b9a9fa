/*
 * Fetches the template dialog as the plain user and checks its root element, title, version text
 * and script order, then checks that the shared REST script it loads is served.
 */
package com.k15t.scroll.pdf.web;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The template dialog servlet renders its view through the started host.
 */
public class TemplateDialogRenderServletIT {

    @Test
    public void rendersTheFontDialogWithThePluginVersion() throws Exception {
        String dialog = HostTests.request("user", "GET", "/plugins/servlet/scroll-pdf/template-dialog", null, 200);
        assertTrue(dialog, dialog.contains("<div id=\"scroll-pdf-template-dialog\" data-context-path=\"/confluence\">"));
        assertTrue(dialog, dialog.contains("<title>Template fonts</title>") && dialog.contains("1.0.0</p>"));
        String resources = "/download/resources/com.k15t.scroll.scroll-pdf:template-dialog-resources/";
        assertTrue(dialog, dialog.contains(resources + "template-dialog.js"));
        // rest.js has to appear before template-dialog.js; requiring an index greater than 0 also
        // rules out its absence, where indexOf gives -1.
        assertTrue(dialog, dialog.indexOf(resources + "rest.js") > 0
                && dialog.indexOf(resources + "rest.js") < dialog.indexOf(resources + "template-dialog.js"));
        assertTrue(HostTests.request("user", "GET", resources + "rest.js", null, 200).contains("var ScrollPdfRest = "));
    }
}
