package com.k15t.scroll.confluence.services.upgrade;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import host.HostTests;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The upgrade task that creates export schemes for the customizable templates: at the host's start and through GET
 * /upgrade.
 */
public class Upgrade00100CreateExportSchemesIT {

    private static final String REST = "/rest/scroll-pdf/1.0";
    private static final String TEMPLATES_KEY = "scroll.pdf.template-config";

    @Test
    public void theUpgradeTasksRanAtTheStart() throws Exception {
        assertEquals("101", HostTests.host().getHostContext().getBean(PluginSettingsFactory.class).createGlobalSettings()
                .get("com.k15t.scroll.scroll-pdf:build"));
    }

    @Test
    public void anAdministratorsUpgradeStoresSchemesForEachCustomizableTemplate() throws Exception {
        BandanaManager bandana = HostTests.host().getHostContext().getBean(BandanaManager.class);
        String globalId = "-0123456789ABCDEF0123456789ABC100";
        String spaceId = "DOC-0123456789ABCDEF0123456789ABC100";
        bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY, templateMap(globalId, "IT global template"));
        bandana.setValue(new ConfluenceBandanaContext("DOC"), TEMPLATES_KEY, templateMap(spaceId, "IT space template"));
        try {
            assertEquals("done", HostTests.request("user", "GET", REST + "/upgrade", null, 200));
            assertTrue(schemes("").isEmpty() && schemes("&spaceKey=DOC").isEmpty());
            HostTests.request(null, "GET", REST + "/upgrade", null, 401);

            assertEquals("done", HostTests.request("admin", "GET", REST + "/upgrade", null, 200));
            Map<String, JsonNode> global = schemes("");
            assertEquals(globalId, global.get("IT global template").get("exporter").get("templateId").getTextValue());
            assertEquals("com.k15t.scroll.scroll-pdf:alldescendants",
                    global.get("IT global template").get("pageSelectionStrategy").get("completeKey").getTextValue());
            assertEquals("com.k15t.scroll.scroll-pdf:pageonly",
                    global.get("IT global template (page only)").get("pageSelectionStrategy").get("completeKey").getTextValue());
            Map<String, JsonNode> space = schemes("&spaceKey=DOC");
            assertEquals(spaceId, space.get("IT space template (page only)").get("exporter").get("templateId").getTextValue());
            assertTrue(space.get("IT space template").get("id").getTextValue().startsWith("DOC-"));
            for (JsonNode scheme : global.values()) {
                HostTests.request("admin", "DELETE", REST + "/export-scheme/" + scheme.get("id").getTextValue(), null, 204);
            }
            for (JsonNode scheme : space.values()) {
                HostTests.request("admin", "DELETE", REST + "/export-scheme/" + scheme.get("id").getTextValue(), null, 204);
            }
        } finally {
            bandana.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY);
            bandana.removeValue(new ConfluenceBandanaContext("DOC"), TEMPLATES_KEY);
        }
    }

    /** The stored template map (XStream XML) with one customizable template. */
    private static String templateMap(String id, String name) {
        return "<map><entry><string>" + id + "</string><com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate>"
                + "<type>CustomizableTemplate</type><id>" + id + "</id><name>" + name + "</name><staticResources/>"
                + "<pageLayouts/><staticPages/></com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate></entry></map>";
    }

    /** The stored schemes of the scope for the templates of this test, by name. */
    private static Map<String, JsonNode> schemes(String scope) throws Exception {
        Map<String, JsonNode> schemes = new HashMap<>();
        for (JsonNode descriptor : HostTests.json(HostTests.request("admin", "GET",
                REST + "/export-scheme?exporterId=pdf&includeBundled=false" + scope, null, 200))) {
            if (descriptor.get("name").getTextValue().matches("IT (global|space) template.*")) {
                schemes.put(descriptor.get("name").getTextValue(), HostTests.json(HostTests.request("admin", "GET",
                        REST + "/export-scheme/" + descriptor.get("id").getTextValue(), null, 200)));
            }
        }
        return schemes;
    }
}
