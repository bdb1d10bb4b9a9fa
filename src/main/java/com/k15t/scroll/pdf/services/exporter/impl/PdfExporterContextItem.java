/*
 * Gives templates read access to a PdfExporter's template, PDF metadata, link settings and caption
 * options by delegating each getter to that exporter.
 */
package com.k15t.scroll.pdf.services.exporter.impl;

import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.text.exporter.context.DefaultExporterContextItem;

public class PdfExporterContextItem extends DefaultExporterContextItem {

    private final PdfExporter pdfExporter;

    public PdfExporterContextItem(PdfExporter pdfExporter) {
        super(pdfExporter);
        this.pdfExporter = pdfExporter;
    }

    public Template getTemplate() {
        return this.pdfExporter.getTemplate();
    }

    public PdfExporter.PdfMetadata getPdfMetadata() {
        return this.pdfExporter.getPdfMetadata();
    }

    /**
     * Values are read live, so later changes on the exporter are visible here.
     */
    public Boolean getFigureCaptionsBefore() { return this.pdfExporter.getFigureCaptionsBefore(); }

    public Boolean getTableCaptionsBefore() { return this.pdfExporter.getTableCaptionsBefore(); }

    public PdfExporter.LinkSettings getLinkSettings() {
        return pdfExporter.getLinkSettings();
    }

}
