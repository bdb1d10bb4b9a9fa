/*
 * Turns one exported XHTML page into a PDF. The renderer context exposes the font families plus
 * template wrappers for bookmarks, table of contents and keyword index. After the base export,
 * finalProcessing copies every font file into the work directory's fonts folder.
 * createOutputArtifact then reads <sourceId>.xhtml, writes a TagSoup-cleaned copy beside it, lays
 * that copy out with Flying Saucer's ITextRenderer and fills the PDF info dictionary when the
 * document closes. For an evaluation license, or one with no type, the PDF is first written to a
 * temporary file and a rotated footer is stamped onto every page.
 */
package com.k15t.scroll.pdf.services.exporter.impl;

import com.k15t.scroll.confluence.license.ScrollPluginLicenseManager;
import com.k15t.scroll.confluence.util.KeyGenerator;
import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.SimpleSource;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.exporter.MimeType;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.util.TagsoupUtil;
import com.k15t.scroll.text.exporter.AbstractSinglePageTextExporter;
import com.k15t.scroll.text.exporter.ReplacementWrapper;
import com.k15t.scroll.text.exporter.TextExportContext;
import com.k15t.scroll.text.exporter.context.ExporterContextItem;
import com.k15t.scroll.text.exporter.helper.TocHelper;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;
import com.k15t.scroll.text.renderer.AbstractTextRenderer;
import com.k15t.scroll.text.renderer.TextRenderer;
import com.k15t.scroll.text.services.font.FontManager;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.JDOMException;
import org.springframework.beans.factory.annotation.Autowired;
import org.xhtmlrenderer.pdf.DefaultPDFCreationListener;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.util.XRLog;
import org.xhtmlrenderer.util.XRLogger;

public class PdfExporter extends AbstractSinglePageTextExporter {

    static {
        // enable logging of ITextRenderer
        System.setProperty("xr.util-logging.loggingEnabled", "true");

        // redirect messages from ITextRenderer to commons-logging
        XRLog.setLoggerImpl(new XRLogger() {

            // One commons-logging target for every redirected renderer message, named after
            // ITextRenderer so its verbosity is configured under that class name.
            private final Log logger = LogFactory.getLog(ITextRenderer.class);

            @Override
            public void log(String where, Level level, String msg) {
                // Maps java.util.logging levels onto commons-logging by numeric value: FINEST
                // through CONFIG (up to 700) go to debug, INFO (800) to info, WARNING (900) to
                // warn, and SEVERE (1000) or anything at 999 and above to error.
                if (level.intValue() < 799) {
                    logger.debug(where + " - " + msg);
                } else if (level.intValue() < 899) {
                    logger.info(where + " - " + msg);
                } else if (level.intValue() < 999) {
                    logger.warn(where + " - " + msg);
                } else {
                    logger.error(where + " - " + msg);
                }
            }

            @Override
            public void log(String where, Level level, String msg, Throwable th) {
                // Same level mapping as the overload above, with the throwable passed through to
                // the target logger.
                if (level.intValue() < 799) {
                    logger.debug(where + " - " + msg, th);
                } else if (level.intValue() < 899) {
                    logger.info(where + " - " + msg, th);
                } else if (level.intValue() < 999) {
                    logger.warn(where + " - " + msg, th);
                } else {
                    logger.error(where + " - " + msg, th);
                }
            }

            @Override
            public void setLevel(String logger, Level level) {
                // Levels are controlled on the commons-logging side, so the renderer may not set
                // them here; any call throws.
                throw new UnsupportedOperationException("Err not implemented in logger.");
            }
        });
    }

    /**
     * Filled from the configuration properties listed in getConfigurationProperties and written
     * into the PDF info dictionary when the renderer closes.
     */
    private PdfMetadata pdfMetadata = new PdfMetadata();
    private LinkSettings linkSettings = new LinkSettings();
    /**
     * Caption placement defaults: figure captions go after the figure and table captions before
     * the table, unless configured otherwise.
     */
    private Boolean figureCaptionsBefore = false;
    private Boolean tableCaptionsBefore = true;

    @Autowired
    private FontManager fontManager;

    @Autowired
    private ScrollPluginLicenseManager scrollPluginLicenseManager;

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Built lazily by getDefaultVelocityContextForRenderer and reused for the rest of this
     * exporter's life.
     */
    private Map<String, Object> rendererContext;

    @Override
    public void init(Source sourceTree, Monitor monitor, File workingDirectory) throws ExporterException {
        // The base init must run first; afterwards the full property list, including the
        // PDF-specific names added below, is handed to renderConfigurationProperties.
        super.init(sourceTree, monitor, workingDirectory);
        renderConfigurationProperties(getConfigurationProperties());
    }

    @Override
    protected TextRenderer getUnhandledElementRenderer(final Class<?> clazz) {
        // Fallback for element classes with no renderer: it opens a span of class "error" with a
        // message naming the class, and writeEnd closes it, so anything written between stays
        // inside the marked span.
        return new AbstractTextRenderer() {
            @Override
            protected void writeStart(Element element, Writer writer, TextExportContext context)
                    throws IOException {
                writer.write("<span class=\"error\">");
                writer.write("Could not find renderer for Element '");
                writer.write(clazz.getName());
                writer.write("'.");
                writer.write("Trying to render its content...<br/><br/>");
            }

            @Override
            protected void writeEnd(Element element, Writer writer, TextExportContext context)
                    throws IOException {
                writer.write("</span>");
            }
        };
    }

    @Override
    protected ExporterContextItem prepareExporterContextItem() {
        // Templates reach this exporter's metadata, link settings and caption options through this
        // item.
        return new PdfExporterContextItem(this);
    }

    @Override
    public Map<String, Object> getDefaultVelocityContextForRenderer() {
        // Built only on the first call. Later calls return the same map, so entries added by
        // callers persist, and later changes to the font list are not picked up.
        if (rendererContext == null) {
            // get the defaults first
            rendererContext = super.getDefaultVelocityContextForRenderer();

            // set our own defaults on top of them
            rendererContext.put("fontFamilies", this.fontManager.getFontFamilyList());
            // Each wrapper gets a default template from the classpath and the work directory as
            // its temp folder. The TOC wrapper also holds this exporter, so templates can add
            // entries at render time.
            rendererContext.put("bookmarks", new ReplacementWrapper("com/k15t/scroll/pdf/template/bookmarks.vm", this.getWorkDirectory()));
            rendererContext.put("toc", new TocReplacementWrapper(this, "com/k15t/scroll/pdf/template/toc.vm", this.getWorkDirectory()));
            rendererContext.put("keywordIndex", new ReplacementWrapper("com/k15t/scroll/pdf/template/keyword-index.vm", this.getWorkDirectory()));
        }

        return rendererContext;
    }

    @Override
    protected void finalProcessing() throws ExporterException {
        super.finalProcessing();

        // Runs after the base processing so that every face of every family ends up under "fonts/"
        // in the work directory, named by createFontFileName.
        for (FontFamily fontFamily : fontManager.getFontFamilyList()) {
            for (FontFace fontFace : fontFamily.getFontFaces()) {
                String filename = "fonts/" + fontFace.createFontFileName();
                this.copyFontFile(filename, fontFace.getFontFile());
            }
        }
    }

    /**
     * Copy failures are logged as warnings and never abort the export, so a missing font only
     * affects the rendered output. Both streams are closed in every case.
     */
    private void copyFontFile(String targetPath, Resource resource) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = resource.getContentAsStream();
            // FileUtils creates any missing parent folders, such as "fonts", before opening the
            // target.
            output = FileUtils.openOutputStream(new File(workDirectory, targetPath));

            if (input != null && output != null) {
                IOUtils.copy(input, output);
            } else if (input == null) {
                logger.warn("Could not copy '" + resource.getLocation() + "' to '" + targetPath + "': Cannot read source file.");
            } else if (output == null) {
                logger.warn("Could not copy '" + resource.getLocation() + "' to '" + targetPath + "': Cannot write target file.");
            }
        } catch (IOException e) {
            logger.warn("Could not copy '" + resource.getLocation() + "' to '" + targetPath + "': IOException.", e);
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    @Override
    protected String createFilename(String pageId) {
        // The name of the page file written into the work directory; for example, a page id of
        // "42" gives "42.xhtml". createOutputArtifact uses the same scheme to find the source
        // tree's page.
        return pageId + ".xhtml";
    }

    @Override
    protected void createOutputArtifact(OutputStream output) throws ExporterException {

        // The whole source tree is exported as one page, so its id names the single XHTML file to
        // convert.
        final String filename = this.createFilename(this.getSourceTree().getId());
        try {
            final ITextRenderer renderer = new ITextRenderer();

            // Images are fetched through a callback built on the resource loader and this
            // renderer.
            renderer.getSharedContext().setUserAgentCallback(
                    new TransientImageCachingUserAgentCallback(renderer, this.resourceLoader));
            // The info dictionary is written when the renderer closes the document. Text fields
            // are encoded as "UnicodeBig" (UTF-16) so non-Latin titles and authors survive.
            renderer.setListener(new DefaultPDFCreationListener() {
                @Override
                public void onClose(ITextRenderer iTextRenderer) {
                    PdfDictionary info = iTextRenderer.getWriter().getInfo();
                    info.put(PdfName.TITLE, new PdfString(pdfMetadata.getTitle(), "UnicodeBig"));
                    info.put(PdfName.AUTHOR, new PdfString(pdfMetadata.getAuthor(), "UnicodeBig"));
                    info.put(PdfName.SUBJECT, new PdfString(pdfMetadata.getSubject(), "UnicodeBig"));
                    info.put(PdfName.KEYWORDS, new PdfString(pdfMetadata.getKeywords(), "UnicodeBig"));
                    info.put(PdfName.PRODUCER, new PdfString("Scroll PDF Exporter", "UnicodeBig"));
                }
            });

            InputStream rawHtmlIn = null;
            OutputStream cleanHtmlOut = null;
            try {
                // Reads the raw export and writes the cleaned copy next to it with a "CLEANED_"
                // prefix, for example "42.xhtml" becomes "CLEANED_42.xhtml". Both sides use UTF-8.
                rawHtmlIn = new FileInputStream(new File(this.workDirectory, filename));
                cleanHtmlOut = new FileOutputStream(new File(this.workDirectory, "CLEANED_" + filename));

                // TagSoup normalises the markup into well-formed XHTML before the renderer parses
                // it.
                TagsoupUtil.cleanupXhtml(new InputStreamReader(rawHtmlIn, "UTF-8"), new OutputStreamWriter(cleanHtmlOut, "UTF-8"));

                // render the cleaned-up copy of the exported XHTML file
                renderer.setDocument(new File(this.workDirectory, "CLEANED_" + filename));
                // Layout must finish before createPDF is called in either branch below.
                renderer.layout();

            } finally {
                IOUtils.closeQuietly(rawHtmlIn);
                IOUtils.closeQuietly(cleanHtmlOut);
            }

            // if the user has an evaluation or non-licensed add a small footer on each page to the PDF file
            if (scrollPluginLicenseManager.isEvaluationLicense()
                    || scrollPluginLicenseManager.getLicenseType() == null) {
                // Rendered to a temporary file first, because the stamper needs a complete PDF to
                // read back before it can write the stamped result to the caller's output.
                File tempFile = null;
                OutputStream tempPdf = null;
                try {
                    // creates temporary PDF file
                    tempFile = File.createTempFile("scroll_", null);
                    tempPdf = new FileOutputStream(tempFile);

                    // writes into a temporary file
                    renderer.createPDF(tempPdf);

                    // stamp the generated PDF file
                    stampFilePdfFile(output, tempFile);
                } finally {
                    IOUtils.closeQuietly(tempPdf);
                    // The temporary PDF is deleted whether or not stamping succeeded.
                    FileUtils.deleteQuietly(tempFile);
                }
            } else {
                // Licensed case: the PDF goes straight to the caller's stream without a footer.
                renderer.createPDF(output);
            }

        } catch (ExceptionConverter e) {
            // iText wraps checked exceptions in ExceptionConverter, so the wrapped cause is passed
            // on to give a meaningful error.
            throw new ExporterException("(Unwrapped following cause from itext ExceptionConverter)", e.getException());
        } catch (DocumentException e) {
            throw new ExporterException("Error creating PDF file.", e);
        } catch (IOException e) {
            throw new ExporterException("Error creating PDF file.", e);
        } catch (JDOMException e) {
            throw new ExporterException("Error creating PDF file.", e);
        }
    }

    @Override
    public List<String> getConfigurationProperties() {
        List<String> configProps = super.getConfigurationProperties();
        // Each name matches a bean path on this class; for example, "pdfMetadata.title"
        // corresponds to getPdfMetadata().getTitle() and setTitle(...).
        configProps.add("pdfMetadata.title");
        configProps.add("pdfMetadata.author");
        configProps.add("pdfMetadata.subject");
        configProps.add("pdfMetadata.keywords");

        // Link options are bean paths into LinkSettings, in the same way as the metadata paths
        // above.
        configProps.add("linkSettings.addTargetPageToLinks");

        configProps.add("linkSettings.addUrlToConfluenceLinks");
        configProps.add("linkSettings.disableConfluenceLinks");

        configProps.add("linkSettings.addUrlToExternalLinks");
        configProps.add("linkSettings.disableExternalLinks");
        configProps.add("figureCaptionsBefore");
        configProps.add("tableCaptionsBefore");
        return configProps;
    }

    @Override
    public MimeType getSaveContentType() {
        return MimeType.PDF;
    }

    private void stampFilePdfFile(final OutputStream output, final File tempFile)
            throws IOException, DocumentException {
        PdfStamper stamper = null;
        InputStream in = null;

        try {
            in = new FileInputStream(tempFile);
            // Reads back the finished temporary PDF and writes a stamped copy to the output. The
            // stamper must be closed for that copy to be written, so it is closed in finally.
            final PdfReader reader = new PdfReader(in);
            stamper = new PdfStamper(reader, output);
            int noOfPages = reader.getNumberOfPages();
            // iText page numbers start at 1, so the loop runs from 1 through the page count
            // inclusive.
            for (int i = 1; i <= noOfPages; i++) {
                // Overlay coordinates are not rotated to match any page rotation, so the footer is
                // placed in the page's own coordinate space.
                stamper.setRotateContents(false);
                PdfContentByte over = stamper.getOverContent(i);
                createLicenseFooter(over);
            }
        } finally {
            if (stamper != null) {
                stamper.close();
            }
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the notice text and then the license URL as one vertical line near the lower left
     * corner. The URL part is coloured and made clickable.
     */
    private void createLicenseFooter(PdfContentByte over) throws IOException, DocumentException {
        final String text = this.i18nResolver.getText("com.k15t.scroll.pdf.stamp.nolicense.text") + " ";
        final String url = this.scrollPluginLicenseManager.getLicenseManagementUrl();

        // Coordinates are in PDF points from the lower left corner; the text starts 20 points in
        // from both edges.
        final float startX = 20.0f;
        final float startY = 20.0f;
        // Uses the built-in Helvetica font with CP1252 encoding and does not embed it, so nothing
        // is added to the file.
        final BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

        over.beginText();
        over.setFontAndSize(bf, 7.0f);
        // A rotation of 90 degrees makes the text run upward from the start point, so later text
        // is offset along y rather than x.
        over.showTextAligned(PdfContentByte.ALIGN_LEFT, text, startX, startY, 90);

        // The URL starts where the notice ends; for example, a notice 150 points wide places the
        // URL at y = 20 + 150 = 170.
        float linkStart = over.getEffectiveStringWidth(text, true);
        over.setColorFill(new Color(0, 51, 102));
        over.showTextAligned(PdfContentByte.ALIGN_LEFT, url, startX, startY + linkStart, 90);
        over.endText();
        float linkWidth = over.getEffectiveStringWidth(url, true);
        final PdfAction action = new PdfAction(new URL(url));
        // The clickable area is a strip from x 14 to 20, roughly the 7-point line height to the
        // left of the baseline. It runs along y from the URL's start to its start plus its width.
        over.setAction(action, startX - 6, startY + linkStart, startX, startY + linkStart + linkWidth);
        over.sanityCheck();
    }

    public PdfMetadata getPdfMetadata() {
        return pdfMetadata;
    }

    public void setPdfMetadata(PdfMetadata pdfMetadata) {
        this.pdfMetadata = pdfMetadata;
    }

    public LinkSettings getLinkSettings() {
        return linkSettings;
    }

    public void setLinkSettings(LinkSettings linkSettings) {
        this.linkSettings = linkSettings;
    }

    public Boolean getFigureCaptionsBefore() {
        return figureCaptionsBefore;
    }

    public void setFigureCaptionsBefore(Boolean figureCaptionsBefore) {
        this.figureCaptionsBefore = figureCaptionsBefore;
    }

    public Boolean getTableCaptionsBefore() {
        return tableCaptionsBefore;
    }

    public void setTableCaptionsBefore(Boolean tableCaptionsBefore) {
        this.tableCaptionsBefore = tableCaptionsBefore;
    }

    /**
     * Lets the TOC template register entries that do not come from a source page.
     */
    public static class TocReplacementWrapper extends ReplacementWrapper {

        private final PdfExporter exporter;

        public TocReplacementWrapper(PdfExporter exporter, String defaultTemplatePath, File tempFolder) {
            super(defaultTemplatePath, tempFolder);
            this.exporter = exporter;
        }

        @SuppressWarnings("unused")
        public String addTocEntry(String title) {
            // Each call yields a fresh "id-" key, which the template can use as an anchor. The
            // same id also names the generated source of the entry.
            String id = "id-" + KeyGenerator.generateKey();
            // The entry is added under the root of the tocHelper registered in the export event
            // handlers, so it appears at the top level.
            TocHelper tocHelper = (TocHelper) exporter.getExportEventHandlerMap().get("tocHelper");
            TocHelper.Entry entry = new TocHelper.Entry(id, title, new SimpleSource(id, "Generated source for TOC entry"));
            tocHelper.getRootEntry().addChild(entry);
            return id;
        }
    }

    /**
     * Mutable bean for the four document info fields; unset fields stay null.
     */
    public static class PdfMetadata {

        private String title;
        private String author;
        private String subject;
        private String keywords;

        @Override
        public String toString() {
            return "PdfMetadata [title=" + title + ", author=" + author + ", subject=" + subject + ", keywords=" + keywords + "]";
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }
    }

    /**
     * Flags for how links are rendered, read through PdfExporterContextItem. All flags start false
     * until set through the configuration properties.
     */
    public static class LinkSettings {

        private boolean addTargetPageToLinks = false;

        private boolean disableConfluenceLinks = false;
        private boolean addUrlToConfluenceLinks = false;

        private boolean disableExternalLinks = false;
        private boolean addUrlToExternalLinks = false;

        @Override
        public String toString() {
            return "LinkSettings [addTargetPageToLinks=" + addTargetPageToLinks + ", disableConfluenceLinks="
                    + disableConfluenceLinks + ", addUrlToConfluenceLinks=" + addUrlToConfluenceLinks
                    + ", disableExternalLinks=" + disableExternalLinks + ", addUrlToExternalLinks="
                    + addUrlToExternalLinks + "]";
        }

        public boolean isAddTargetPageToLinks() {
            return addTargetPageToLinks;
        }

        public void setAddTargetPageToLinks(boolean addTargetPageToLinks) {
            this.addTargetPageToLinks = addTargetPageToLinks;
        }

        public boolean isDisableConfluenceLinks() {
            return disableConfluenceLinks;
        }

        public void setDisableConfluenceLinks(boolean disableConfluenceLinks) {
            this.disableConfluenceLinks = disableConfluenceLinks;
        }

        public boolean isAddUrlToConfluenceLinks() {
            return addUrlToConfluenceLinks;
        }

        public void setAddUrlToConfluenceLinks(boolean addUrlToConfluenceLinks) {
            this.addUrlToConfluenceLinks = addUrlToConfluenceLinks;
        }

        public boolean isDisableExternalLinks() {
            return disableExternalLinks;
        }

        public void setDisableExternalLinks(boolean disableExternalLinks) {
            this.disableExternalLinks = disableExternalLinks;
        }

        public boolean isAddUrlToExternalLinks() {
            return addUrlToExternalLinks;
        }

        public void setAddUrlToExternalLinks(boolean addUrlToExternalLinks) {
            this.addUrlToExternalLinks = addUrlToExternalLinks;
        }
    }
}
