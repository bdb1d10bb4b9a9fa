package com.k15t.scroll.confluence.web.rest;

import com.atlassian.plugin.InMemoryPluginAccessor;

import host.HostTests;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GET /export-dialog for the page view's export dialog: templates, page-selection strategies, the user's admin flags and
 * the licence message, as the plain user and as the administrator; whether the versions and workflows plug-ins are
 * there.
 */
public class ExportDialogResourceIT {

    private static final String DIALOG = "/rest/scroll-pdf/1.0/export-dialog?spaceKey=DOC&pageId=";
    private static final String EXPORTER = "&exporterKey=com.k15t.scroll.scroll-pdf:pdf-exporter";


    @Test
    public void dialogDataForTheUserAndTheAdministrator() throws Exception {
        long pageId = HostTests.pageId("Home");
        JsonNode user = HostTests.json(HostTests.request("user", "GET", DIALOG + pageId + EXPORTER, null, 200));
        assertEquals("com.k15t.scroll.scroll-pdf:default-template", user.get("templates").get(0).get("id").getTextValue());
        assertEquals("global", user.get("templates").get(0).get("location").getTextValue());
        List<String> strategies = new ArrayList<>();
        for (JsonNode strategy : user.get("pageSelectionStrategies")) {
            strategies.add(strategy.get("completeKey").getTextValue());
        }
        assertEquals(Arrays.asList("com.k15t.scroll.scroll-pdf:alldescendants", "com.k15t.scroll.scroll-pdf:pageonly",
                "com.k15t.scroll.scroll-pdf:filterbylabel", "com.k15t.scroll.scroll-pdf:referencedpages"), strategies);
        assertEquals("The page and all its descendants",
                user.get("pageSelectionStrategies").get(0).get("name").getTextValue());
        assertFalse(user.get("isSpaceAdministrator").getBooleanValue());
        assertFalse(user.get("isGlobalAdministrator").getBooleanValue());
        assertEquals("No license is installed for the PDF exporter. Please ask an administrator to add one.",
                user.get("licenseMessage").getTextValue());

        JsonNode admin = HostTests.json(HostTests.request("admin", "GET", DIALOG + pageId + EXPORTER, null, 200));
        assertTrue(admin.get("isSpaceAdministrator").getBooleanValue());
        assertTrue(admin.get("isGlobalAdministrator").getBooleanValue());
        assertEquals("No license is installed for the PDF exporter. Add a license at " + HostTests.host().getBaseUrl()
                + "/plugins/servlet/upm?fragment=manage/com.k15t.scroll.scroll-pdf", admin.get("licenseMessage").getTextValue());
    }


    @Test
    public void dialogReportsTheVersionsAndWorkflowsPluginsWhileEnabled() throws Exception {
        String dialog = DIALOG + HostTests.pageId("Product guide") + EXPORTER;
        JsonNode enabled = HostTests.json(HostTests.request("user", "GET", dialog, null, 200));
        assertTrue(enabled.get("compatibleScrollVersionsAvailable").getBooleanValue());
        assertTrue(enabled.get("showAdhocWorkflowsCheckBox").getBooleanValue());

        InMemoryPluginAccessor plugins = HostTests.host().getHostContext().getBean(InMemoryPluginAccessor.class);
        plugins.disablePlugin("com.k15t.scroll.scroll-platform");
        plugins.disablePlugin("com.comalatech.workflow");
        try {
            JsonNode disabled = HostTests.json(HostTests.request("user", "GET", dialog, null, 200));
            assertFalse(disabled.get("compatibleScrollVersionsAvailable").getBooleanValue());
            assertFalse(disabled.get("showAdhocWorkflowsCheckBox").getBooleanValue());
        } finally {
            plugins.enablePlugin("com.k15t.scroll.scroll-platform");
            plugins.enablePlugin("com.comalatech.workflow");
        }
    }


    @Test
    public void dialogWithoutExporterKeyIsRefused() throws Exception {
        assertTrue(HostTests.request("user", "GET", DIALOG + "1", null, 400).contains("an exporter key is required"));
    }
}
