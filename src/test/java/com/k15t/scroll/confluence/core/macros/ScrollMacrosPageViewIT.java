package com.k15t.scroll.confluence.core.macros;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's macros in the host's page view of the sample pages Reference and Export samples: each shows what
 * Confluence readers see, and leaves out what is for the export only.
 */
public class ScrollMacrosPageViewIT {

    @Test
    public void blockMacrosShowTheirBodyOrHideTheirMarkers() throws Exception {
        String html = view("Reference");
        assertContains(html, "<div class='scroll-title-macro'><div class='scroll-title-body'><p>The macros of the PDF "
                + "exporter, as the page shows them.</p></div><div class='scroll-title'><strong>Macro reference</strong></div></div>");
        assertContains(html, "<span class=\"scroll-annotation\">annotated text</span>");
        assertContains(html, "<span class=\"footnote\">A note on the sentence.</span>");
        assertContains(html, "<p>Shown in Confluence, left out of the PDF.</p>");
        assertFalse(html, html.contains("Only in the PDF."));
        assertContains(html, "<span class=\"scroll-pi\"  type=\"pagebreak\" style=\"display:none;\"></span>");
        assertFalse(html, html.contains("tablelayout\""));
        assertContains(html, "and an index term.</p>");
        assertContains(html, "<span class=\"scroll-bookmark\" id=\"reference-bookmark\"></span>");
    }

    @Test
    public void inlineMacrosAnInvalidBookmarkAndABookmarkWithoutId() throws Exception {
        String html = view("Export samples");
        assertContains(html, "<p>Shown in Confluence\nand,\na legacy index term\nand a bookmark with an invalid id"
                + "<span>The bookmark ID \"1st mark\" is invalid.");
        assertContains(html, "<p>A bookmark without id: <span>The bookmark ID \"\" is invalid.");
        assertFalse(html, html.contains("in the PDF"));
    }

    private static String view(String title) throws Exception {
        return HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + HostTests.pageId(title), null, 200);
    }

    private static void assertContains(String html, String expected) {
        assertTrue(html, html.contains(expected));
    }
}
