/*
 * Writes every exported page into one shared file and nests each page after the first as a
 * section, based on its level and a stack of pages whose sections are still open. The first call
 * opens the UTF-8 writer and starts the page with the Page renderer. Later calls close open
 * sections until the new level fits and then start a section with the Section renderer.
 * finalProcessing closes what is still open, closes the writer and only then runs the base
 * substitution pass over the finished file.
 */
package com.k15t.scroll.text.exporter;

import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.exporter.ExporterException;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.text.naming.impl.SingleFileLinkNamingStrategy;
import com.k15t.scroll.text.renderer.TextRenderer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

public abstract class AbstractSinglePageTextExporter extends AbstractTextExporter {

    /**
     * Pages whose start has been rendered but not their end, innermost on top; after a page at
     * level L is started, the stack normally holds L+1 pages.
     */
    protected Stack<Page> pageStack;


    public AbstractSinglePageTextExporter() {
        this.pageStack = new Stack<>();

        // All pages are written into a single file
        setLinkNamingStrategy(new SingleFileLinkNamingStrategy());
    }


    @Override
    protected void exportPage(ScrollProcessingContext context, Page page, int level) throws ExporterException {

        // The page itself never goes through exportElementWithRenderer here, so the event handlers
        // are given it directly.
        for (ExportEventHandler exportEventHandler : exportEventHandlerMap.values()) {
            exportEventHandler.handleElement(context, page);
        }

        try {
            // A null writer is taken to mean no page has been written yet, so this is the only
            // branch that creates the file.
            if (writer == null) { // first page -> no SectionLevel has already been added
                if (level > 0) {
                    throw new IllegalArgumentException("Initial page level cannot be higher than 0.");
                }
                // The file name comes from the page id through createFilename, so the single-file
                // naming strategy set in the constructor decides it.
                File file = new File(getWorkDirectory(), createFilename(page.getPageId()));
                exportedPages.add(file);

                OutputStream output = new FileOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(output, Charset.forName("UTF-8")));
                startSectionForPage(page, true);
                exportContent(context, page);
            } else {
                // Example: with two pages open, level 3 is the deepest accepted (2 + 1) and level
                // 4 is rejected.
                if (level > pageStack.size() + 1) {
                    throw new IllegalArgumentException("New page level is too high.");
                }

                // When the level is at least the stack size, the new section opens inside whatever
                // is open without closing anything. Example: top page at level 0 gives size 1, and
                // a level-1 page then pushes to size 2.
                if (level >= pageStack.size()) { // the hierarchy level is either the same or the child
                    startSectionForPage(page, false);
                    exportContent(context, page);

                } else { // level < pageStack.size()
                    // this page is on a higher level -> we need to close the current page
                    while (level < pageStack.size()) {
                        // Example: with size 3 and a new page at level 1, two sections are ended
                        // (size 3 to 1) before the new one is pushed, so it becomes a sibling of
                        // the page that was at level 1.
                        endSectionForPage(false);
                    }
                    // Now write the actual page
                    startSectionForPage(page, false);
                    exportContent(context, page);
                }

            }
        } catch (FileNotFoundException e) {
            // Reached only when the FileOutputStream cannot be created, before any section is
            // started.
            IOUtils.closeQuietly(writer);
            throw new ExporterException("Could not create file for page '" + page.getPageId() + "'.", e);
        }
    }

    protected String createFilename(String pageId) {
        // Looks up the Source for the page id in the thread-local processing context, so it must
        // run on the thread that owns that context.
        Source source = ScrollProcessingContextThreadLocal.getContext().getSourceMap().get(pageId);
        return getLinkNamingStrategy().generateFilenameForSource(source);
    }

    private void startSectionForPage(Page page, boolean topLevel) {
        pageStack.push(page);
        // Resetting to -1 makes getCombinedSectionLevel equal stack size minus one at the page's
        // own start. Example: size 2 gives 1, and each nested Section rendered inside adds one.
        this.currentSectionLevel = -1;

        TextRenderer renderer = getRendererWithFallback(topLevel ? Page.class : Section.class);
        renderer.start(page, writer, this);
    }

    private void endSectionForPage(boolean topLevel) {
        TextRenderer renderer = getRendererWithFallback(topLevel ? Page.class : Section.class);
        // The top page must still be on the stack; peek on an empty java.util.Stack throws
        // EmptyStackException.
        renderer.end(pageStack.peek(), writer, this);
        pageStack.pop();
    }

    @Override
    public int getCombinedSectionLevel() {
        return pageStack.size() + currentSectionLevel;
    }

    @Override
    protected void finalProcessing() throws ExporterException {

        // Nested pages are closed with the Section renderer, innermost first, and the last
        // remaining one is closed with the Page renderer, matching how it was started.
        while (pageStack.size() > 1) {
            endSectionForPage(false);
        }
        endSectionForPage(true);

        // The writer must be closed before super.finalProcessing, because substitution reads this
        // file back from disk.
        IOUtils.closeQuietly(writer);
        super.finalProcessing();
    }

}
