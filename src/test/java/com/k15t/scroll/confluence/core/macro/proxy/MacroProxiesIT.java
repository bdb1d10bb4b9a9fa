package com.k15t.scroll.confluence.core.macro.proxy;

import com.k15t.scroll.confluence.core.source.ScrollRendering;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The expand and gliffy macros of the sample page Export samples rendered for Scroll through their proxies: the expand
 * macro becomes its title and content, the diagram becomes its large image alone.
 */
public class MacroProxiesIT {

    @Test
    public void expandAndGliffyAreReducedToTheirContent() throws Exception {
        String html = ScrollRendering.html("Export samples");
        assertTrue(html, html.matches("(?s).*<p class=\"expand-control-text\"><span class=\"expand-control-text\" "
                + "id=\"expander-control-\\d+\">Details</span></p><div class=\"expand-content\"><p>Expanded text.</p></div>\n.*"));
        assertFalse(html, html.contains("expand-container"));
        assertTrue(html, html.matches("(?s).*</div>\n<img class=\"gliffy-size-L\" src=\"[^\"]+/download/attachments/\\d+/diagram.png\" "
                + "alt=\"diagram\" />\n.*"));

        String view = HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + HostTests.pageId("Export samples"),
                null, 200);
        assertTrue(view, view.contains("<div class=\"gliffy-diagram\" style=\"text-align: center\"><img class=\"gliffy-size-M\""));
    }
}
