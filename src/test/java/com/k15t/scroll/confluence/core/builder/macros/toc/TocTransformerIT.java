package com.k15t.scroll.confluence.core.builder.macros.toc;

import com.k15t.scroll.confluence.core.source.ScrollRendering;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The toc and toc-zone macros of the sample page Export samples: rendered for Scroll (the toc through TocMacroProxy),
 * the plug-in's toc transformers make their lists follow the levels of the headings; the page view keeps the host's.
 */
public class TocTransformerIT {

    @Test
    public void tocListsAreNestedByHeadingLevelWhenRenderedForScroll() throws Exception {
        String html = ScrollRendering.html("Export samples");
        assertContains(html, "<div class=\"toc\"><ul><li><a shape=\"rect\" href=\"#Exportsamples-Inlinemacros\">Inline macros</a>"
                + "<ul><li><a shape=\"rect\" href=\"#Exportsamples-Steps\">Steps</a><ul><li><a shape=\"rect\" "
                + "href=\"#Exportsamples-Firststep\">First step</a></li><li><a shape=\"rect\" href=\"#Exportsamples-Secondstep\">"
                + "Second step</a></li></ul></li></ul></li><li><a shape=\"rect\" href=\"#Exportsamples-Othermacros\">Other macros"
                + "</a></li><li><a shape=\"rect\" href=\"#Exportsamples-Images\">Images</a></li></ul></div>");
        assertContains(html, "<div class=\"toc-zone\"><ul><li><a shape=\"rect\" href=\"#Exportsamples-Firststep\">First step</a>"
                + "</li><li><a shape=\"rect\" href=\"#Exportsamples-Secondstep\">Second step</a></li></ul></div>"
                + "<h3 id=\"Exportsamples-Firststep\">");

        String view = HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + HostTests.pageId("Export samples"),
                null, 200);
        assertContains(view, "<div class=\"toc-macro\"><ul><li><a href=\"#Exportsamples-Inlinemacros\">Inline macros</a></li>"
                + "<li><a href=\"#Exportsamples-Steps\">Steps</a></li>");
    }

    private static void assertContains(String html, String expected) {
        assertTrue(html, html.contains(expected));
    }
}
