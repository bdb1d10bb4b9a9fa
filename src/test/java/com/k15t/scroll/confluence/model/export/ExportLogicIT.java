/*
 * Integration tests that export pages of the sample space through ExportDriver and check the PDF
 * that comes back, using OpenPDF's PdfReader and SimpleBookmark. Each test picks or builds an
 * export scheme, runs the export, then checks the per-page text lines, bookmarks, link annotations
 * or document info. Tests that add state to the host, such as a stored scheme or an extra page,
 * remove it in a finally block. This keeps the sample space the same for the tests that follow.
 */
package com.k15t.scroll.confluence.model.export;

import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import host.HostTests;
import host.PluginClassLoaderRunner;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.ApplicationContext;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.k15t.scroll.confluence.model.export.ExportDriver.pageOf;
import static com.k15t.scroll.confluence.model.export.ExportDriver.pageWith;
import static host.HostTests.pageId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exports of the sample space behind the licence check (ExportDriver), read back from the PDF: with the default
 * template for all descendants and for the page only, with a stored scheme's exporter properties, and a root page that
 * fails to export.
 */
@RunWith(PluginClassLoaderRunner.class)
public class ExportLogicIT {

    /**
     * Base path of the plug-in's REST resources, used for scheme create, read and delete and for
     * the export download.
     */
    private static final String REST = "/rest/scroll-pdf/1.0";


    @Test
    public void allDescendantsGiveEveryPageWithHeadingsTableCodeImageTocBookmarksAndLinks() throws Exception {
        // The scheme is given by its id here; the page-only test passes a loaded scheme object to
        // the same driver method instead.
        PdfReader pdf = new PdfReader(ExportDriver.export(pageId("Home"), "bundled_default", null));
        // One list of text lines per PDF page, so pages.get(0).get(0) is the first line of the
        // first page.
        List<List<String>> pages = ExportDriver.pageLines(pdf);

        assertEquals("Home", pages.get(0).get(0));
        // The lines are flattened so the heading order can be checked across page breaks.
        List<String> lines = new ArrayList<>();
        pages.forEach(lines::addAll);
        // Starting at -1 lets the first heading sit at index 0.
        int previous = -1;
        for (String heading : Arrays.asList("1 Welcome", "1.2 Overview", "2 Getting started", "2.1.1 A first program",
                "2.2 Installation", "3 Reference", "3.3 Layout")) {
            // indexOf gives the first exact match, so each heading must appear after the previous
            // one. A missing heading gives -1 and fails the check.
            assertTrue(heading + " in " + lines, lines.indexOf(heading) > previous);
            previous = lines.indexOf(heading);
        }
        assertTrue(lines.contains("1.1 2023-06-05 Faster exports"));
        // The exact string includes the leading spaces, so the code block must keep its
        // indentation.
        assertTrue(lines.contains("        System.out.println(\"Hello, \" + args[0] + \"!\");"));
        assertEquals(1, ExportDriver.imageWidths(pdf, pageOf(pages, "Overview diagram")).size());

        // The contents line starts with the heading, followed by dot leaders, and ends with a page
        // number. get() throws if no such line exists, which fails the test.
        String tocEntry = lines.stream().filter(line -> line.startsWith("3 Reference ..")).findFirst().get();
        // The number after the last space must match the heading's page. For example, "3 Reference
        // ..... 7" requires the heading to be on page 7.
        assertEquals(pageOf(pages, "3 Reference"), Integer.parseInt(tocEntry.substring(tocEntry.lastIndexOf(' ') + 1)));
        // Internal targets are reported as "page N", so the contents line must link to the
        // heading's own page.
        assertTrue(ExportDriver.links(pdf, pageOf(pages, tocEntry)).contains("page " + pageOf(pages, "3 Reference")));
        // bookmarkTitles flattens the outline with each parent before its kids. This checks the
        // order of the titles but not how deeply they are nested.
        assertEquals(Arrays.asList("Welcome", "Contents", "Overview", "Getting started", "Getting started",
                "A first program", "Installation", "Reference", "Bookmarks and index terms", "Notes", "Layout"),
                bookmarkTitles(SimpleBookmark.getBookmark(pdf)));

        assertTrue(ExportDriver.links(pdf, pageWith(pages, "Back to")).contains("page " + pageOf(pages, "2 Getting started")));
        assertTrue(ExportDriver.links(pdf, pageOf(pages, "1.2 Overview")).contains("https://www.example.com"));
    }


    @Test
    public void pageOnlyGivesTheRootPageAloneAndLinksItsChildInConfluence() throws Exception {
        // The strategy is changed only on the loaded scheme object; this test never writes it back
        // to the stored INITIAL scheme.
        JaxbExportScheme pageOnly = ExportDriver.loadExportScheme("INITIAL");
        pageOnly.pageSelectionStrategy.completeKey = "com.k15t.scroll.scroll-pdf:pageonly";
        PdfReader pdf = new PdfReader(ExportDriver.export(pageId("Getting started"), pageOnly, null));
        List<List<String>> pages = ExportDriver.pageLines(pdf);

        assertEquals("Getting started", pages.get(0).get(0));
        assertTrue(pageOf(pages, "1 A first program") > 0);
        assertEquals(0, pageOf(pages, "The application needs Java 8 or later."));
        assertEquals(Arrays.asList("A first program"), bookmarkTitles(SimpleBookmark.getBookmark(pdf)));
        // The child page is not in this export, so its link must point to the Confluence view page
        // on the host base URL instead of to a PDF page.
        assertTrue(ExportDriver.links(pdf, pageWith(pages, "Follow these steps:")).contains(
                HostTests.host().getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId("Installation")));
    }


    @Test
    public void storedSchemeGivesItsPdfMetadataAndLinkSettings() throws Exception {
        // The INITIAL scheme is read as admin and used as the template for a new stored scheme.
        ObjectNode scheme = (ObjectNode) HostTests.json(HostTests.request("admin", "GET", REST + "/export-scheme/INITIAL",
                null, 200));
        // The POST body carries no id, so the new scheme's id is taken from the response.
        scheme.remove("id");
        scheme.put("name", "Handbook");
        // putObject puts a fresh empty node in place of any existing properties, so only the six
        // properties set below apply.
        ObjectNode properties = ((ObjectNode) scheme.get("exporter")).putObject("properties");
        // $page.title is filled with the exported page's title, so exporting Home must give "Home
        // handbook".
        properties.put("pdfMetadata.title", "$page.title handbook");
        properties.put("pdfMetadata.author", "Ada Admin");
        properties.put("pdfMetadata.subject", "Sample documentation");
        properties.put("pdfMetadata.keywords", "sample, export");
        properties.put("linkSettings.disableConfluenceLinks", "true");
        properties.put("linkSettings.addUrlToExternalLinks", "true");
        String id = HostTests.json(HostTests.request("admin", "POST", REST + "/export-scheme?spaceKey=DOC",
                scheme.toString(), 200)).get("id").getTextValue();
        PdfReader pdf;
        // The scheme is deleted in finally, even if the export fails. Checks run only after
        // cleanup, so a failing check never leaves the scheme behind.
        try {
            pdf = new PdfReader(ExportDriver.export(pageId("Home"), id, null));
        } finally {
            HostTests.request("admin", "DELETE", REST + "/export-scheme/" + id, null, 204);
        }
        List<List<String>> pages = ExportDriver.pageLines(pdf);

        Map<String, String> info = ExportDriver.info(pdf);
        assertEquals("Home handbook", info.get("Title"));
        assertEquals("Ada Admin", info.get("Author"));
        assertEquals("Sample documentation", info.get("Subject"));
        assertEquals("sample, export", info.get("Keywords"));
        for (String text : Arrays.asList("Follow these steps:", "Back to")) {
            // With Confluence links disabled, neither page may keep an internal "page N" link.
            assertFalse(ExportDriver.links(pdf, pageWith(pages, text)).stream().anyMatch(link -> link.startsWith("page ")));
        }
        assertTrue(ExportDriver.links(pdf, pageWith(pages, "the product site")).contains("https://www.example.com"));
        // addUrlToExternalLinks puts the URL in parentheses after the link text, while the link
        // itself stays.
        assertTrue(pageWith(pages, "the product site (https://www.example.com)") > 0);
    }


    @Test
    public void rootPageThatFailsToExportEndsWithStatusMinusOneAndTheErrorZip() throws Exception {
        ApplicationContext host = HostTests.host().getHostContext();
        Page page = new Page();
        page.setSpace(host.getBean(SpaceManager.class).getSpace("DOC"));
        page.setTitle("Broken");
        // The body leaves a paragraph unclosed, which is what makes this root page fail to export.
        page.setBodyAsString("<p>A paragraph that is never closed");
        page.setCreator(host.getBean(UserAccessor.class).getUser("admin"));
        page.setCreationDate(new Date());
        // Saving the page gives it the id used for the task; the finally block removes it again.
        host.getBean(InMemoryAnyTypeDao.class).save(page);
        try {
            String taskId = ExportDriver.start(ExportDriver.createTask(page.getId(), ExportDriver.USER,
                    ExportDriver.loadExportScheme("INITIAL"), null, null));
            JsonNode status = ExportDriver.awaitStatus(ExportDriver.USER, taskId);
            // A status of -1 marks a failed task, and the task still offers a file for download.
            assertEquals(-1, status.get("status").getIntValue());
            assertEquals("The export failed.", status.get("message").getTextValue());
            assertEquals("error.zip", status.get("filename").getTextValue());

            // The failed task still downloads with status 200, as error.zip.
            HttpURLConnection download = HostTests.connection(ExportDriver.USER, REST + "/export/" + taskId);
            assertEquals(200, download.getResponseCode());
            assertTrue(download.getHeaderField("Content-Disposition").contains("error.zip"));
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(download.getInputStream())) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    entries.add(entry.getName());
                }
            }
            // sort(null) uses natural order, so the check does not depend on the order of the zip
            // entries.
            entries.sort(null);
            assertEquals(Arrays.asList("export-scheme.json", "stacktraces.txt", "workdir.zip"), entries);
        } finally {
            host.getBean(InMemoryAnyTypeDao.class).remove(page);
        }
    }


    /**
     * SimpleBookmark gives a list of maps with "Title" and an optional "Kids" list. A null list,
     * whether the whole outline or a leaf's kids, is treated as empty, so the recursion ends at
     * the leaves.
     */
    @SuppressWarnings("unchecked")
    private static List<String> bookmarkTitles(List<?> bookmarks) {
        List<String> titles = new ArrayList<>();
        for (Object bookmark : bookmarks != null ? bookmarks : new ArrayList<>()) {
            titles.add((String) ((Map<String, Object>) bookmark).get("Title"));
            titles.addAll(bookmarkTitles((List<?>) ((Map<String, Object>) bookmark).get("Kids")));
        }
        return titles;
    }
}
