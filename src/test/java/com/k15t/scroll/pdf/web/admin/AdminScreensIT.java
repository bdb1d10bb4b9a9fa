/*
 * Requests the plug-in's global and space screens through the started host as the administrator
 * and as the plain user, checking the rendered markup and the status each role gets. The template
 * and debug tests write their own entries straight into Bandana, globally or per space. They then
 * drive the screens' delete actions, read Bandana again and remove what they wrote at the end. The
 * scripts helper follows each web-resource script tag of a page and joins the downloaded sources,
 * so tests can search the code the page runs.
 */
package com.k15t.scroll.pdf.web.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import host.HostTests;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's global and space screens, requested through the started host as the administrator and the plain user.
 */
public class AdminScreensIT {

    /**
     * The Bandana key under which template maps are stored, both globally and per space.
     */
    private static final String TEMPLATES_KEY = "scroll.pdf.template-config";

    @Test
    public void exportSchemePagesHostTheExportSchemeScript() throws Exception {
        String global = HostTests.request("admin", "GET", "/admin/scroll-pdf/export-schemes.action", null, 200);
        assertTrue(global, global.contains("<div id=\"scroll-pdf-export-schemes\" data-context-path=\"/confluence\" data-space-key=\"\">"));
        String js = scripts(global);
        // The served script holds the REST base path and not the literal SCROLL-SHORT-PLUGIN-KEY
        // text.
        assertTrue(js, js.contains("'/rest/scroll-pdf/1.0'") && !js.contains("SCROLL-SHORT-PLUGIN-KEY"));
        String space = HostTests.request("user", "GET", "/spaces/scroll-pdf/export-schemes.action?key=DOC", null, 200);
        assertTrue(space, space.contains("PDF export schemes (DOC)") && space.contains("data-space-key=\"DOC\""));

        // The plain user may open a space screen but not the global one, and an unknown space key
        // gives 404.
        HostTests.request("user", "GET", "/admin/scroll-pdf/export-schemes.action", null, 403);
        HostTests.request("user", "GET", "/spaces/scroll-pdf/export-schemes.action?key=NONE", null, 404);
    }

    @Test
    public void templatePagesListTheCustomizableTemplatesAndDeleteThem() throws Exception {
        BandanaManager bandana = HostTests.host().getHostContext().getBean(BandanaManager.class);
        String globalId = "-0123456789ABCDEF0123456789ABC200";
        String spaceId = "DOC-0123456789ABCDEF0123456789ABC200";
        // There is one map per context, so each screen is expected to list only its own template.
        bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY, templateMap(globalId, "IT global template"));
        bandana.setValue(new ConfluenceBandanaContext("DOC"), TEMPLATES_KEY, templateMap(spaceId, "IT space template"));
        try {
            String global = HostTests.request("admin", "GET", "/admin/scroll-pdf/templates.action", null, 200);
            assertTrue(global, global.contains("<td>IT global template</td>") && !global.contains("IT space template"));
            assertTrue(global, global.contains("href=\"/confluence/admin/scroll-pdf/templates.action?action=delete&amp;templateId=" + globalId + "\""));
            String space = HostTests.request("user", "GET", "/spaces/scroll-pdf/templates.action?key=DOC", null, 200);
            assertTrue(space, space.contains("<td>IT space template</td>") && !space.contains("IT global template"));
            String delete = "/spaces/scroll-pdf/templates.action?action=delete&templateId=" + spaceId + "&key=DOC";
            // Only the ampersand before templateId becomes &amp;, and the one before key stays
            // raw, which matches the href the screen renders.
            assertTrue(space, space.contains("href=\"/confluence" + delete.replace("&t", "&amp;t") + "\""));

            HostTests.request("user", "GET", delete, null, 500); // not a space administrator
            HostTests.request("admin", "GET", "/admin/scroll-pdf/templates.action?action=delete"
                    + "&templateId=com.k15t.scroll.scroll-pdf:default-template", null, 204); // a module's template stays
            HostTests.request("user", "GET", "/admin/scroll-pdf/templates.action", null, 403);
            // The administrator may view the space screen too, and the user's refused delete left
            // the space template in place.
            assertTrue(HostTests.request("admin", "GET", "/spaces/scroll-pdf/templates.action?key=DOC", null, 200).contains("IT space template"));
            HostTests.request("admin", "GET", delete, null, 204);
            // Once the only space template is gone, the screen shows its empty message.
            assertTrue(HostTests.request("admin", "GET", "/spaces/scroll-pdf/templates.action?key=DOC", null, 200)
                    .contains("There are no customized templates."));
            HostTests.request("admin", "GET", "/admin/scroll-pdf/templates.action?action=delete&templateId=" + globalId, null, 204);
            // The global deletion is checked in Bandana itself rather than through the screen.
            assertFalse(((String) bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY)).contains(globalId));
        } finally {
            bandana.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY);
            bandana.removeValue(new ConfluenceBandanaContext("DOC"), TEMPLATES_KEY);
        }
    }

    @Test
    public void resourceLoadingPageHostsItsScript() throws Exception {
        String page = HostTests.request("admin", "GET", "/admin/scroll-pdf/resource-loading-config.action", null, 200);
        assertTrue(page, page.contains("<div id=\"scroll-pdf-resource-loading\" data-context-path=\"/confluence\">"));
        assertTrue(scripts(page).contains("/rest/scroll-pdf/1.0/resource-loading-config"));
        HostTests.request("user", "GET", "/admin/scroll-pdf/resource-loading-config.action", null, 403);
    }

    @Test
    public void selfCheckLoadsTheLogoFromTheHostInEachWay() throws Exception {
        String page = HostTests.request("admin", "GET", "/admin/scroll-pdf/self-check.action", null, 200);
        // Splitting on h3 gives the text before the first heading plus one piece per check, so six
        // pieces means five checks.
        String[] checks = page.split("<h3>");
        assertEquals(page, 6, checks.length);
        // Checks one to four must each pass and embed the loaded logo as a base64 data URI.
        for (int i = 1; i < 5; i++) {
            assertTrue(checks[i], checks[i].contains("<p>Passed.</p>") && checks[i].contains("<img src=\"data:image/png;base64,"));
        }
        // The third check is the one that connects to the local address.
        assertTrue(checks[3], checks[3].startsWith("Connecting to the local address</h3>"));
        assertTrue(checks[5], checks[5].contains("http://www.vendor.example/") && checks[5].contains("Failed.")); // no network
        HostTests.request("user", "GET", "/admin/scroll-pdf/self-check.action", null, 403);
    }

    @Test
    public void supportPageShowsTheSystemAndPluginInformation() throws Exception {
        String page = HostTests.request("admin", "GET", "/admin/scroll-pdf/support.action", null, 200);
        assertTrue(page, page.contains("<tr><th>Server ID</th><td><pre>HOST-STAND-IN-0001</pre></td></tr>"));
        assertTrue(page, page.contains("Name=PDF Export for Confluence, Key=com.k15t.scroll.scroll-pdf, Version=1.0.0"));
        assertTrue(page, page.contains("License Type: null")); // no licence installed
        HostTests.request("user", "GET", "/admin/scroll-pdf/support.action", null, 403);
    }

    @Test
    public void bandanaDebugPageListsAndDeletesThePluginsEntriesOnly() throws Exception {
        BandanaManager bandana = HostTests.host().getHostContext().getBean(BandanaManager.class);
        // A space key of its own holds this test's entries.
        ConfluenceBandanaContext context = new ConfluenceBandanaContext("ITDEBUG");
        bandana.setValue(context, "scroll.it.first", "first value");
        bandana.setValue(context, "com.k15t.scroll.it.second", "<second>value</second>");
        // other.it is written to show that the screen leaves it out and refuses to delete it.
        bandana.setValue(context, "other.it", "other value");
        String base = "/admin/scroll-pdf/bandana-debug";

        assertTrue(HostTests.request("admin", "GET", base + ".action", null, 200).contains("Please select a space."));
        String list = HostTests.request("admin", "GET", base + ".action?spaceKey=ITDEBUG", null, 200);
        assertTrue(list, list.contains("<th>scroll.it.first</th>")
                && list.contains("<pre>&lt;second&gt;value&lt;/second&gt;</pre>"));
        assertFalse(list, list.contains("other"));

        // The delete action answers 200 with a message page both when it deletes and when it
        // refuses.
        String deleted = HostTests.request("admin", "POST", base + "-delete.action?spaceKey=ITDEBUG&bandanaKey=scroll.it.first", null, 200);
        assertTrue(deleted, deleted.contains("Deleted entry with key 'scroll.it.first'."));
        String refused = HostTests.request("admin", "POST", base + "-delete.action?spaceKey=ITDEBUG&bandanaKey=other.it", null, 200);
        assertTrue(refused, refused.contains("The key 'other.it' is not Scroll Exporter related."));
        assertEquals(null, bandana.getValue(context, "scroll.it.first"));
        // The plain user's delete-all is refused with 403 and removes nothing, as the next check
        // shows.
        HostTests.request("user", "POST", base + "-delete-all.action?spaceKey=ITDEBUG", null, 403);
        assertEquals("<second>value</second>", bandana.getValue(context, "com.k15t.scroll.it.second"));

        // Delete-all clears the remaining com.k15t.scroll key but leaves other.it, which the test
        // then removes itself.
        HostTests.request("admin", "POST", base + "-delete-all.action?spaceKey=ITDEBUG", null, 200);
        assertEquals(null, bandana.getValue(context, "com.k15t.scroll.it.second"));
        assertEquals("other value", bandana.getValue(context, "other.it"));
        bandana.removeValue(context, "other.it");
    }

    /**
     * The scripts the page loads from the host's web-resources, one after the other as the administrator gets them; the
     * shared REST script comes before the screen's script that uses it.
     */
    private static String scripts(String page) throws Exception {
        StringBuilder scripts = new StringBuilder();
        // Captures the path after the /confluence context path so that it can be requested through
        // the host.
        Matcher script = Pattern.compile("<script src=\"/confluence(/download/resources/[^\"]+)\">").matcher(page);
        while (script.find()) {
            // Sources are appended in page order, which the order check below relies on.
            scripts.append(HostTests.request("admin", "GET", script.group(1), null, 200));
        }
        assertTrue(page, scripts.indexOf("var ScrollPdfRest = ") >= 0
                && scripts.indexOf("var ScrollPdfRest = ") < scripts.indexOf("var request = ScrollPdfRest.request;"));
        return scripts.toString();
    }

    /** The stored template map (XStream XML) with one customizable template. */
    private static String templateMap(String id, String name) {
        // The id is both the map key and the template's id element; the name is inserted
        // unescaped.
        return "<map><entry><string>" + id + "</string><com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate>"
                + "<type>CustomizableTemplate</type><id>" + id + "</id><name>" + name + "</name><staticResources/>"
                + "<pageLayouts/><staticPages/></com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate></entry></map>";
    }
}
