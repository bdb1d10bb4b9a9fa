package com.k15t.scroll.confluence.integration.versions;

import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.lowagie.text.pdf.PdfReader;

import host.PluginClassLoaderRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.k15t.scroll.confluence.model.export.ExportDriver.info;
import static host.HostTests.pageId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exports of the managed sample pages behind the licence check (ExportDriver), with the page tree from the versions
 * plug-in's stand-in: with version, variant and language coordinates, and without them (simple SCM integration). The
 * values of scrollVersions in the template context are read back from the PDF's metadata, which the exporter renders
 * with that context.
 */
@RunWith(PluginClassLoaderRunner.class)
public class VersionsExportIT {

    @Test
    public void coordinatesSelectThePagesOfVersionAndVariantAndReachTheTemplateContext() throws Exception {
        long pageId = pageId("Product guide");
        JaxbExportScheme scheme = ExportDriver.loadExportScheme("INITIAL");
        scheme.exporter.properties = new HashMap<>();
        scheme.exporter.properties.put("pdfMetadata.title", "$scrollVersions.version.name "
                + "$scrollVersions.version.releaseDate.toString('yyyy-MM-dd') $scrollVersions.version.archived");
        scheme.exporter.properties.put("pdfMetadata.author", "$scrollVersions.variant.name $scrollVersions.variant.default");
        scheme.exporter.properties.put("pdfMetadata.subject", "$scrollVersions.language.key $scrollVersions.language.country");
        scheme.exporter.properties.put("pdfMetadata.keywords", "$scrollVersions.state.key $scrollVersions.state.name");
        PdfReader pdf = new PdfReader(ExportDriver.export(pageId, scheme,
                new ScrollVersionsCoordinates(pageId, "v2", "cloud", "de_CH")));

        List<String> lines = lines(pdf);
        assertTrue(lines.toString(), lines.contains("1 Cloud setup") && lines.contains("2 New in 2.0"));
        assertFalse(lines.toString().contains("Server setup"));
        Map<String, String> info = info(pdf);
        assertEquals("2.0 2024-03-01 false", info.get("Title"));
        assertEquals("Cloud true", info.get("Author"));
        assertEquals("de_CH CH", info.get("Subject"));
        assertEquals("approved Approved", info.get("Keywords"));
    }


    @Test
    public void managedPageWithoutCoordinatesGivesAllItsPagesWithTheirWorkflowState() throws Exception {
        JaxbExportScheme scheme = ExportDriver.loadExportScheme("INITIAL");
        scheme.exporter.properties = new HashMap<>();
        scheme.exporter.properties.put("pdfMetadata.keywords", "$scrollVersions.state.name|$scrollVersions.version.name|");
        PdfReader pdf = new PdfReader(ExportDriver.export(pageId("Product guide"), scheme, null));

        List<String> lines = lines(pdf);
        assertTrue(lines.toString(), lines.contains("1 Cloud setup") && lines.contains("2 New in 2.0")
                && lines.contains("3 Server setup"));
        assertEquals("Approved||", info(pdf).get("Keywords"));
    }


    private static List<String> lines(PdfReader pdf) throws Exception {
        List<String> lines = new ArrayList<>();
        ExportDriver.pageLines(pdf).forEach(lines::addAll);
        return lines;
    }
}
