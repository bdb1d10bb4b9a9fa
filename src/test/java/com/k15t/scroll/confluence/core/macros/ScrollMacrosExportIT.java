/*
 * End-to-end checks of the PDF that ExportDriver produces from sample pages, read back with a
 * PdfReader and with each page's text as a list of lines. The Export samples page is exported once
 * for the whole class, with page labels used as index terms, and three tests share that result.
 * The Reference page and the thumbnail variants are exported in their own tests. Page numbers are
 * 1-based while the list of pages is 0-based, which is why lookups subtract one. pageWith gives 0
 * when no page has the text, and the absence checks rely on that.
 */
package com.k15t.scroll.confluence.core.macros;

import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import host.PluginClassLoaderRunner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static com.k15t.scroll.confluence.model.export.ExportDriver.pageOf;
import static com.k15t.scroll.confluence.model.export.ExportDriver.pageWith;
import static host.HostTests.pageId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the plug-in's macros and the macros it renders for export give the PDF of the sample pages Reference and Export
 * samples, exported with the default template behind the licence check (ExportDriver); a title with nothing to title
 * and a bookmark with an invalid id give no title and no named destination.
 */
@RunWith(PluginClassLoaderRunner.class)
public class ScrollMacrosExportIT {

    /**
     * Set once in exportSamples and only read by the tests after that.
     */
    private static PdfReader samplesPdf;
    private static List<List<String>> samples;


    @BeforeClass
    public static void exportSamples() throws Exception {
        JaxbExportScheme scheme = ExportDriver.loadExportScheme("bundled_default");
        // With page labels used as index terms, the Draft, Export, Release Notes and Version 1
        // entries checked in the index can appear.
        scheme.pageBuilder.usePageLabelsAsIndexTerms = true;
        samplesPdf = new PdfReader(ExportDriver.export(pageId("Export samples"), scheme, null));
        samples = ExportDriver.pageLines(samplesPdf);
    }


    @Test
    public void referencePageGivesBookmarksIndexTermsFootnotesLayoutAndExportOnlyContent() throws Exception {
        PdfReader pdf = new PdfReader(ExportDriver.export(pageId("Reference"), "bundled_default", null));
        List<List<String>> pages = ExportDriver.pageLines(pdf);
        int macros = pageWith(pages, "A bookmark:");

        PdfArray bookmark = (PdfArray) pdf.getNamedDestination().get("reference-bookmark");
        // The first entry of the named destination references a page object. Comparing object
        // numbers shows that the bookmark points at the page holding the bookmark text.
        assertEquals(pdf.getPageOrigRef(macros).getNumber(), bookmark.getAsIndirectObject(0).getNumber());

        int index = pageOf(pages, "Index");
        // Index entries read as the term followed by a page number, so both entries must name the
        // macros page.
        assertTrue(pages.get(index - 1).containsAll(Arrays.asList("Macros " + macros, "Index term " + macros)));
        // The first two links on the index page must both lead to the macros page.
        assertEquals(Arrays.asList("page " + macros, "page " + macros), ExportDriver.links(pdf, index).subList(0, 2));

        // The footnote text is set in brackets at the end of the line that carries it.
        assertTrue(pages.get(macros - 1).stream().anyMatch(line -> line.startsWith("A footnote")
                && line.endsWith(" [A note on the sentence.]")));
        // No page shows a renderer error, the export-only text appears on the macros page, and the
        // texts left out of the PDF are absent.
        assertEquals(0, pageWith(pages, "Could not find renderer"));
        assertTrue(pages.get(macros - 1).contains("Only in the PDF."));
        assertEquals(0, pageWith(pages, "left out of the PDF"));
        assertEquals(0, pageWith(pages, "Macro reference"));

        int table = pageWith(pages, "Macro Use");
        // The layout checks are chained: the table starts on the page after the 3 Layout heading,
        // the landscape section is on the next page, and portrait pages resume right after it.
        assertEquals(pageOf(pages, "3 Layout") + 1, table);
        int landscape = pageWith(pages, "Narrow Wider Widest");
        assertEquals(table + 1, landscape);
        assertEquals(landscape + 1, pageWith(pages, "Back on portrait pages."));
        // Only the landscape page may be wider than it is high.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            assertEquals("page " + page, page == landscape,
                    pdf.getPageSize(page).getWidth() > pdf.getPageSize(page).getHeight());
        }
        List<Float> columns = new ArrayList<>();
        for (Map.Entry<String, Float> text : ExportDriver.textPositions(pdf, landscape)) {
            if (text.getKey().matches("Narrow|Wider|Widest")) {
                columns.add(text.getValue());
            }
        }
        // The three column positions are compared in the order returned, so the second gap must be
        // 1.5 times the first, within 0.01.
        assertEquals(1.5, (columns.get(2) - columns.get(1)) / (columns.get(1) - columns.get(0)), 0.01);
    }


    @Test
    public void figureTitleInlineMacrosAndPageLabelsAsIndexTerms() throws Exception {
        List<String> images = samples.get(pageOf(samples, "3 Images") - 1);
        // The figure title is the line directly after the images heading.
        assertEquals(images.indexOf("3 Images") + 1, images.indexOf("The sample diagram"));

        int inline = pageOf(samples, "1 Inline macros");
        assertTrue(samples.get(inline - 1).stream().anyMatch(line -> line.startsWith("Shown and in the PDF, and a")));
        assertEquals(0, pageWith(samples, "in Confluence"));
        // The bookmark with an invalid id shows its warning text, and the export has no named
        // destinations at all.
        assertTrue(pageWith(samples, "The bookmark ID \"1st mark\"") > 0);
        assertTrue(samplesPdf.getNamedDestination().isEmpty());

        int index = pageOf(samples, "Index");
        int draft = pageOf(samples, "4 Draft");
        // Legacy points to the inline macros page, and the other four entries point to the Draft
        // page.
        assertTrue(samples.get(index - 1).containsAll(Arrays.asList("Legacy " + inline, "Draft " + draft, "Export " + draft,
                "Release Notes " + draft, "Version 1 " + draft)));
    }


    @Test
    public void tocExpandGliffyChildrenAttachmentsAndHighlightedCode() throws Exception {
        int page = pageOf(samples, "1 Inline macros");
        List<String> lines = samples.get(page - 1);
        // The toc lines come in heading order before the 1 Inline macros heading, and the
        // toc-zone's two entries follow 1.1 Steps directly.
        assertEquals(Arrays.asList("Inline macros", "Steps", "First step", "Second step", "Other macros", "Images"),
                lines.subList(lines.indexOf("Inline macros"), lines.indexOf("Images") + 1));
        assertTrue(lines.indexOf("Images") < lines.indexOf("1 Inline macros"));
        assertEquals(Arrays.asList("First step", "Second step", "1.1.1 First step"),
                lines.subList(lines.indexOf("1.1 Steps") + 1, lines.indexOf("1.1 Steps") + 4));
        // Toc entries link to the pages of their headings, as the Images entry does here.
        assertTrue(ExportDriver.links(samplesPdf, page).contains("page " + pageOf(samples, "3 Images")));

        assertEquals("Expanded text.", lines.get(lines.indexOf("Details") + 1));
        // Only one image remains on this page.
        assertEquals(1, ExportDriver.imageWidths(samplesPdf, page).size());

        // Draft is followed directly by Export structure, and there is a link to the Draft page.
        assertEquals(lines.indexOf("Draft") + 1, lines.indexOf("Export structure"));
        assertTrue(ExportDriver.links(samplesPdf, page).contains("page " + pageOf(samples, "4 Draft")));

        assertTrue(lines.contains("File Size Modified"));
        // A row of the attachments table: file name, size and a modification time in the form
        // yyyy-MM-dd HH:mm.
        assertTrue(lines.stream().anyMatch(line -> line.matches("diagram\\.png 135 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")));

        assertEquals(lines.indexOf("int answer = 42;") + 1, lines.indexOf("return answer;"));
        // The highlighted code uses the Courier fonts, both plain and bold.
        assertTrue(fonts(samplesPdf, page).containsAll(Arrays.asList("/Courier", "/Courier-Bold")));
    }


    @Test
    public void thumbnailsGiveTheAttachmentsImageWithAndWithoutFullSizeImagesAndGalleryImagesTheirCaptions()
            throws Exception {
        JaxbExportScheme scheme = ExportDriver.loadExportScheme("bundled_default");
        // The same expectations must hold whether or not thumbnails are replaced with full-size
        // images.
        for (boolean fullSize : new boolean[] {false, true}) {
            scheme.pageBuilder.replaceThumbnailsWithFullSize = fullSize;
            scheme.pageBuilder.convertImageGalleries = true;
            PdfReader pdf = new PdfReader(ExportDriver.export(pageId("Export samples"), scheme, null));
            List<List<String>> pages = ExportDriver.pageLines(pdf);
            int images = pageOf(pages, "3 Images");
            // Collecting the widths into a set shows that every image on the page is 48 wide.
            assertEquals("full size " + fullSize, Collections.singleton(48),
                    new HashSet<>(ExportDriver.imageWidths(pdf, images))); // the diagram's, no 1-pixel placeholder
            List<String> lines = pages.get(images - 1);
            // The two captions follow one another.
            assertEquals(lines.indexOf("The diagram") + 1, lines.indexOf("The same diagram"));
        }
    }


    /** The names of the fonts that the page (1-based) uses. */
    private static List<String> fonts(PdfReader pdf, int page) {
        List<String> fonts = new ArrayList<>();
        // Reads the font dictionary from the page's resources, then resolves each entry from its
        // reference before reading its base font name.
        PdfDictionary resources = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        for (Object name : resources.getKeys()) {
            PdfDictionary font = (PdfDictionary) PdfReader.getPdfObject(resources.get((PdfName) name));
            fonts.add(String.valueOf(font.get(PdfName.BASEFONT)));
        }
        return fonts;
    }
}
