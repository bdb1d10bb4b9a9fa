/*
 * Two checks of the toc transformers. The first renders the Export samples page through
 * ScrollRendering and expects a toc list nested by heading level. It also expects a toc-zone list
 * holding just the two steps, directly followed by the first step's h3. It then checks that the
 * ordinary page view keeps a flat toc-macro list. The second calls TocTransformer directly on a
 * hand-written flat list plus headings, with the render context marked as rendering for export, to
 * show how a skipped heading level is nested.
 */
package com.k15t.scroll.confluence.core.builder.macros.toc;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.k15t.scroll.confluence.core.source.ScrollRendering;

import host.HostTests;

import org.junit.Test;

import java.io.StringReader;

import static host.PluginObjects.call;
import static host.PluginObjects.callStatic;
import static host.PluginObjects.create;
import static org.junit.Assert.assertTrue;

/**
 * The toc and toc-zone macros of the sample page Export samples: rendered for Scroll (the toc through TocMacroProxy),
 * the plug-in's toc transformers make their lists follow the levels of the headings; the page view keeps the host's.
 * Headings that skip a level, then go back to it, are nested under their parents.
 */
public class TocTransformerIT {

    @Test
    public void tocListsAreNestedByHeadingLevelWhenRenderedForScroll() throws Exception {
        String html = ScrollRendering.html("Export samples");
        // Steps is nested one level under Inline macros and the two steps under Steps. Both inner
        // lists close before Other macros and Images come back in the top list.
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
        // In the page view Steps is a sibling of Inline macros, so the nesting comes only from the
        // export rendering.
        assertContains(view, "<div class=\"toc-macro\"><ul><li><a href=\"#Exportsamples-Inlinemacros\">Inline macros</a></li>"
                + "<li><a href=\"#Exportsamples-Steps\">Steps</a></li>");
    }

    @Test
    public void headingsAfterASkippedLevelStayUnderTheirParent() throws Exception {
        String toc = "<div class=\"toc\"><ul><li><a href=\"#a\">A</a></li><li><a href=\"#c\">C</a></li>"
                + "<li><a href=\"#b\">B</a></li><li><a href=\"#d\">D</a></li></ul></div>";
        // C is an h3 right under the h1 A, then B is an h2, so both become children of A. D,
        // another h1, closes the nested list and returns to the top level.
        String headings = "<h1 id=\"a\">A</h1><h3 id=\"c\">C</h3><h2 id=\"b\">B</h2><h1 id=\"d\">D</h1>";
        String renderContext = "com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext";
        // The transformer runs with the render context set as rendering for export; the finally
        // block destroys it so the setting does not reach other tests.
        callStatic(renderContext, "setRenderedForScroll");
        try {
            // The toc div and the headings go in as one stream, so the transformer takes the
            // heading levels from the same input it rewrites.
            String html = (String) call(create("com.k15t.scroll.confluence.core.builder.macros.toc.TocTransformer"),
                    "transform", new StringReader(toc + headings), new DefaultConversionContext(null));
            assertContains(html, "class=\"toc\"><ul><li><a href=\"#a\">A</a><ul><li><a href=\"#c\">C</a></li>"
                    + "<li><a href=\"#b\">B</a></li></ul></li><li><a href=\"#d\">D</a></li></ul></div>");
        } finally {
            callStatic(renderContext, "destroy");
        }
    }

    private static void assertContains(String html, String expected) {
        assertTrue(html, html.contains(expected));
    }
}
