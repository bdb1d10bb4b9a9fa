/*
 * Fetches one script and one Angular template of the export-schemes web-resource module from the
 * shared host as the sample user, then checks the served text. The script must hold no "SCROLL-"
 * text and no AJS.I18n.getText calls, and must carry the REST URL, the template URL, the exporter
 * key and an English message. The template must hold no $scopedI18n and must have an English
 * heading.
 */
package com.k15t.scroll.pdf.web.transformer;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's web-resources as the host serves them through their transformations: scripts get the plug-in's keys
 * and their texts, Angular templates are rendered with the plug-in's scoped texts.
 */
public class WebResourceTransformersIT {

    private static final String RESOURCES = "/download/resources/com.k15t.scroll.scroll-pdf:export-schemes-resources/";

    @Test
    public void scriptsGetPluginKeysAndTextsAndTemplatesTheirTexts() throws Exception {
        // HostTests.request fails the test unless the status is 200, so a missing resource fails
        // here and not in the text checks; each assertion shows the whole body as its message.
        String script = HostTests.request("user", "GET", RESOURCES + "export-schemes.js", null, 200);
        assertFalse(script, script.contains("SCROLL-"));
        assertTrue(script, script.contains("var restUrl = contextPath + '/rest/scroll-pdf/1.0';"));
        assertTrue(script, script.contains("'/download/resources/com.k15t.scroll.scroll-pdf:export-schemes-resources/export-schemes.html'"));
        assertTrue(script, script.contains("var exporterKey = 'com.k15t.scroll.scroll-pdf:pdf-exporter';"));
        assertFalse(script, script.contains("AJS.I18n.getText"));
        assertTrue(script, script.contains("row.insertCell().textContent = \"There are no export schemes.\";"));

        String template = HostTests.request("user", "GET", RESOURCES + "export-schemes.html", null, 200);
        assertFalse(template, template.contains("$scopedI18n"));
        assertTrue(template, template.contains("<th>Name</th>"));
    }
}
