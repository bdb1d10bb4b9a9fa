package com.k15t.scroll.confluence.integration.comalaworkflows;

import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.lowagie.text.pdf.PdfReader;

import host.HostTests;
import host.PluginClassLoaderRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.k15t.scroll.confluence.model.export.ExportDriver.info;
import static org.junit.Assert.assertEquals;

/**
 * Exports of the sample page in a workflow of the workflows plug-in's stand-in behind the licence check (ExportDriver):
 * "published only" resolves the published revision for the template context, else the latest; the template context's
 * page, workflow state and flag are read back from the PDF's metadata, which the exporter renders with that context,
 * and the body is that of the same revision.
 */
@RunWith(PluginClassLoaderRunner.class)
public class WorkflowsExportIT {

    @Test
    public void publishedOnlyExportGivesThePublishedRevisionAndItsStateElseTheLatest() throws Exception {
        long pageId = HostTests.pageId("Approval process");
        JaxbExportScheme scheme = ExportDriver.loadExportScheme("INITIAL");
        scheme.exporter.properties = new HashMap<>();
        scheme.exporter.properties.put("pdfMetadata.title", "$page.title $page.version");
        scheme.exporter.properties.put("pdfMetadata.subject", "$adhocState");
        scheme.exporter.properties.put("pdfMetadata.keywords", "$isPublishedOnly");

        scheme.exportAdhocPublishedOnly = true;
        PdfReader publishedPdf = new PdfReader(ExportDriver.export(pageId, scheme, null));
        Map<String, String> published = info(publishedPdf);
        assertEquals("Approval process 1", published.get("Title"));
        assertEquals("Published", published.get("Subject"));
        assertEquals("true", published.get("Keywords"));
        assertEquals("One approver signs each change off.", body(publishedPdf));

        scheme.exportAdhocPublishedOnly = false;
        PdfReader latestPdf = new PdfReader(ExportDriver.export(pageId, scheme, null));
        Map<String, String> latest = info(latestPdf);
        assertEquals("Approval process 2", latest.get("Title"));
        assertEquals("In review", latest.get("Subject"));
        assertEquals("false", latest.get("Keywords"));
        assertEquals("Two approvers sign each change off.", body(latestPdf));
    }

    /** The lines of the PDF that say who signs a change off: the body of the revision that was exported. */
    private static String body(PdfReader pdf) throws Exception {
        return ExportDriver.pageLines(pdf).stream().flatMap(List::stream).filter(line -> line.contains(" sign"))
                .collect(Collectors.joining("\n"));
    }
}
