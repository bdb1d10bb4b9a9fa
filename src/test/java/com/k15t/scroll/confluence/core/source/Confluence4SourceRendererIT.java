package com.k15t.scroll.confluence.core.source;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The render step of an export: the plug-in's DelegatingSourceRenderer renders the sample pages Reference and Export
 * samples for Scroll, where the plug-in's macros give their export forms and the code macro is highlighted.
 */
public class Confluence4SourceRendererIT {

    private static String reference;
    private static String samples;

    @BeforeClass
    public static void render() throws Exception {
        reference = ScrollRendering.html("Reference");
        samples = ScrollRendering.html("Export samples");
    }

    @Test
    public void pluginMacrosGiveTheirExportForms() {
        assertContains(reference, "<scroll-title title=\"Macro reference\"><p>The macros of the PDF exporter, as the page shows "
                + "them.</p></scroll-title>");
        assertContains(reference, "<span class=\"scroll-bookmark\" id=\"reference-bookmark\" />");
        assertContains(reference, "<scroll-indexterm primary=\"Macros\" secondary=\"Index term\" significance=\"normal\" />");
        assertContains(reference, "<scroll-footnote><p>A note on the sentence.</p></scroll-footnote>");
        assertContains(reference, "<scroll-annotation type=\"note\">annotated text</scroll-annotation>");
        assertFalse(reference, reference.contains("left out of the PDF"));
        assertContains(reference, "<p>Only in the PDF.</p>");
        assertContains(reference, "<span class=\"scroll-pi\" type=\"pagebreak\" style=\"display:none;\" />");
        assertContains(reference, "<span class=\"scroll-pi\" type=\"tablelayout\" widths=\"30%,70%\" style=\"display:none;\" />");
        assertContains(samples, "<p>Shown\nand in the PDF,\na legacy index term<scroll-indexterm primary=\"Legacy\" "
                + "significance=\"normal\" />\nand a bookmark with an invalid id<span>The bookmark ID \"1st mark\" is invalid.");
    }

    @Test
    public void codeIsHighlightedAttachmentsAreListedAndChildrenAreAList() {
        assertContains(samples, "<div class=\"defaultnew syntaxhighlighter scroll-html-formatted-code\">\n<div class=\"line\">"
                + "<code class=\"keyword\">int</code><code class=\"plain\"> answer = </code><code class=\"value\">42</code>"
                + "<code class=\"plain\">;</code></div>\n<div class=\"line\"> </div>\n");
        assertContains(samples, "<table class=\"scroll-attachments\">");
        assertContains(samples, "<td colspan=\"1\" rowspan=\"1\">diagram.png</td><td colspan=\"1\" rowspan=\"1\">135</td>");
        assertTrue(samples, samples.matches("(?s).*<ul class=\"childpages-macro\"><li><a shape=\"rect\" href=\"[^\"]+\">Draft</a>"
                + "</li><li><a shape=\"rect\" href=\"[^\"]+\">Export structure</a></li></ul>.*"));
    }

    private static void assertContains(String html, String expected) {
        assertTrue(html, html.contains(expected));
    }
}
