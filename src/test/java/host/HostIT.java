/*
 * Checks the running host end to end. The plug-in's Spring context is active, and each keyed
 * element of the descriptor in the built jar is an enabled module. A page view carries the
 * plug-in's rendered macros and its export link. A session cookie from a signed-in request
 * authorizes a REST call that sends no credentials. An export started over REST ends with the
 * licence refusal. All tests share the one host that HostTests starts, and the jar path comes from
 * the system property host.jar.
 */
package host;

import com.atlassian.plugin.PluginAccessor;

import org.codehaus.jackson.JsonNode;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import java.net.HttpURLConnection;
import java.util.jar.JarFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the stand-in host with the built plug-in as the README's start command does, on a free port, and checks that
 * the plug-in is loaded and serves its macros and its REST API.
 */
public class HostIT {

    private static final String PLUGIN_KEY = "com.k15t.scroll.scroll-pdf";

    private static Host host;

    /**
     * HostTests starts the host only on its first call, so this class reuses a host already
     * started by another test class.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        host = HostTests.host();
    }

    @Test
    public void pluginContextStartsWithEveryModuleOfTheDescriptorEnabled() throws Exception {
        assertTrue(((ConfigurableApplicationContext) host.getPluginContext()).isActive());
        PluginAccessor pluginAccessor = host.getHostContext().getBean(PluginAccessor.class);
        Element descriptor;
        // The descriptor is read from the jar the host loaded, not from the class path, so the
        // module count matches the deployed plug-in.
        try (JarFile jar = new JarFile(System.getProperty("host.jar"))) {
            descriptor = new SAXReader().read(jar.getInputStream(jar.getEntry("atlassian-plugin.xml"))).getRootElement();
        }
        int modules = 0;
        // dom4j's elements() is typed as a raw List here, hence Object and the cast.
        for (Object element : descriptor.elements()) {
            String key = ((Element) element).attributeValue("key");
            // Elements without a key attribute are not modules and are neither checked nor
            // counted.
            if (key != null) {
                assertTrue(key, pluginAccessor.isPluginModuleEnabled(PLUGIN_KEY + ":" + key));
                modules++;
            }
        }
        // Equal counts mean the plug-in has no module beyond the keyed elements of its descriptor.
        assertEquals(modules, pluginAccessor.getPlugin(PLUGIN_KEY).getModuleDescriptors().size());
    }

    @Test
    public void pageViewShowsThePluginsMacrosRenderedAndTheExportItem() throws Exception {
        long pageId = HostTests.pageId("Reference");
        String html = HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + pageId, null, 200);
        assertTrue(html, html.contains("<span class=\"scroll-bookmark\" id=\"reference-bookmark\"></span>"));
        assertTrue(html, html.contains("<span class=\"footnote\">A note on the sentence.</span>"));
        assertTrue(html, html.contains("<span class=\"scroll-pi\""));
        assertTrue(html, html.contains("id=\"scroll-pdf-export-link\""));
    }

    @Test
    public void signInHoldsForTheSessionOfABrowserWhoseRestCallsCarryNoCredentials() throws Exception {
        HttpURLConnection signIn = HostTests.connection("admin", "/admin/scroll-pdf/export-schemes.action");
        assertEquals(200, signIn.getResponseCode());
        HttpURLConnection restCall = HostTests.connection(null, "/rest/scroll-pdf/1.0/resource-loading-config/config");
        // Only the name=value part before the first ";" of the Set-Cookie header is sent back; if
        // the sign-in set no cookie, this throws NullPointerException.
        restCall.setRequestProperty("Cookie", signIn.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(200, restCall.getResponseCode());
    }

    @Test
    public void exportThroughTheRestApiEndsInTheLicenceRefusal() throws Exception {
        long pageId = HostTests.pageId("Home");
        String exportScheme = HostTests.request("user", "GET", "/rest/scroll-pdf/1.0/export-scheme/bundled_default", null, 200);
        // The bundled scheme's JSON is embedded unchanged in the export request; 202 means the
        // export was accepted as a task whose id is polled below.
        String taskId = HostTests.json(HostTests.request("user", "PUT", "/rest/scroll-pdf/1.0/export",
                "{\"rootPageId\":" + pageId + ",\"exportScheme\":" + exportScheme + "}", 202)).get("id").getTextValue();
        JsonNode status;
        // Polls every 100 ms for up to 30 seconds, and always at least once; if the deadline
        // passes while the task is unfinished, the status checks below fail.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(100);
            status = HostTests.json(HostTests.request("user", "GET", "/rest/scroll-pdf/1.0/async-tasks/" + taskId, null, 200));
        } while (!status.get("finished").getBooleanValue() && System.currentTimeMillis() < deadline);
        // -2 is the status the task reports when it ends with the licence refusal, whose text is
        // checked next.
        assertEquals(-2, status.get("status").getIntValue());
        assertTrue(status.toString(), status.get("message").getTextValue().contains("No license is installed"));
    }
}
