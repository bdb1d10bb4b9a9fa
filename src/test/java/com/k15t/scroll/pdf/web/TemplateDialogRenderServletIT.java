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
        assertTrue(dialog, dialog.contains("/download/resources/com.k15t.scroll.scroll-pdf:template-dialog-resources/template-dialog.js"));
    }
}
