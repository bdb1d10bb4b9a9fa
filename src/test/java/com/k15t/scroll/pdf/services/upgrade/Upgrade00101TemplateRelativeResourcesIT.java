/*
 * Seeds the started host with a global attachment and a stored template map. The map names that
 * attachment, a sibling attachment that was never saved, and a resource that is already template
 * relative. The test then runs the upgrade00101 task and reads the map back. The existing
 * attachment becomes a template relative resource named by its file name, the missing one
 * disappears and the relative one stays. The templates admin screen must still list the template
 * afterwards. The finally block removes the map and the attachment.
 */
package com.k15t.scroll.pdf.services.upgrade;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import host.Host;
import host.HostTests;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The upgrade task that turns the attachment resources of stored templates into template relative resources, run in
 * the started host.
 */
public class Upgrade00101TemplateRelativeResourcesIT {

    private static final String TEMPLATES_KEY = "scroll.pdf.template-config";
    private static final String ATTACHMENT_RESOURCE = "com.k15t.scroll.confluence.io.AttachmentResource";
    private static final String TEMPLATE_RELATIVE_RESOURCE = "com.k15t.scroll.confluence.io.TemplateRelativeResource";

    @Test
    public void attachmentResourcesBecomeTemplateRelativeOnesOrAreRemovedWithoutTheirAttachment() throws Exception {
        Host host = HostTests.host();
        SpaceDescription globalDescription = host.getHostContext().getBean(SettingsManager.class).getGlobalDescription();
        AttachmentManager attachmentManager = host.getHostContext().getBean(AttachmentManager.class);
        Attachment logo = new Attachment();
        logo.setFileName("it-logo.png");
        logo.setContentType("image/png");
        // The attachment hangs off the global space description, and its download path, read after
        // saving, is what the stored resource URLs point at.
        globalDescription.addAttachment(logo);
        attachmentManager.saveAttachment(logo, null, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // This is the same path with another file name, so it points at an attachment that is
        // never saved.
        String gone = logo.getDownloadPath().replace("it-logo.png", "it-gone.png");
        String id = "-0123456789ABCDEF0123456789ABC101";
        BandanaManager bandana = host.getHostContext().getBean(BandanaManager.class);
        // The map is stored as XML text, and the ampersands in the URLs are written as &amp; so
        // that the XML stays well formed.
        bandana.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY, "<map><entry><string>" + id + "</string>"
                + "<com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate><type>CustomizableTemplate</type><id>" + id
                + "</id><name>IT upgraded template</name><staticResources>"
                + staticResource(ATTACHMENT_RESOURCE, host.getBaseUrl() + logo.getDownloadPath().replace("&", "&amp;"))
                + staticResource(ATTACHMENT_RESOURCE, host.getBaseUrl() + gone.replace("&", "&amp;"))
                + staticResource(TEMPLATE_RELATIVE_RESOURCE, "it.css")
                + "</staticResources><pageLayouts/><staticPages/></com.k15t.scroll.text.web.rest.jaxb.template.JaxbTextTemplate>"
                + "</entry></map>");
        try {
            host.getPluginContext().getBean("upgrade00101", PluginUpgradeTask.class).doUpgrade();

            String upgraded = (String) bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY);
            assertTrue(upgraded, upgraded.contains("<resource><type>" + TEMPLATE_RELATIVE_RESOURCE + "</type><location>it-logo.png</location></resource>"));
            assertTrue(upgraded, upgraded.contains("<resource><type>" + TEMPLATE_RELATIVE_RESOURCE + "</type><location>it.css</location></resource>"));
            assertFalse(upgraded, upgraded.contains(ATTACHMENT_RESOURCE) || upgraded.contains("it-gone.png"));
            // Splitting on the tag yields one more piece than there are tags, so this counts
            // exactly three targetLocation elements in the stored XML.
            assertEquals(3, upgraded.split("<targetLocation>").length - 1);
            // The admin screen has to read the upgraded map and show the template by name.
            String templates = HostTests.request("admin", "GET", "/admin/scroll-pdf/templates.action", null, 200);
            assertTrue(templates, templates.contains("<td>IT upgraded template</td>"));
        } finally {
            bandana.removeValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, TEMPLATES_KEY);
            attachmentManager.removeAttachmentFromServer(logo);
        }
    }

    /**
     * Builds one static resource element of the stored XML with the given resource type and
     * location and a fixed target location.
     */
    private static String staticResource(String type, String location) {
        return "<com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticResource><resource><type>" + type + "</type><location>"
                + location + "</location></resource><targetLocation>images/x</targetLocation>"
                + "</com.k15t.scroll.text.web.rest.jaxb.template.JaxbStaticResource>";
    }
}
