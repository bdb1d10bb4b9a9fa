package com.k15t.scroll.confluence.core.source;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.pages.PageManager;

import host.HostTests;

import org.junit.Test;

import java.io.StringReader;

import static host.PluginObjects.callStatic;
import static host.PluginObjects.create;
import static host.PluginObjects.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's storageToView transformer module "source-transformer" on storage format rendered for Scroll: it
 * renames the macros it has export versions of, removes the ignore macros, adapts children, toc and toc-zone as the
 * export's options say and keeps only the bodies of the macros that have no export form.
 */
public class SourceTransformerIT {

    private static final String STORAGE = ""
            + "<ac:structured-macro ac:name=\"code\"><ac:plain-text-body><![CDATA[a < b]]></ac:plain-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"newcode\"><ac:plain-text-body><![CDATA[c]]></ac:plain-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"gliffy\"/><ac:structured-macro ac:name=\"expand\"/>"
            + "<ac:structured-macro ac:name=\"scroll-only\"/><ac:structured-macro ac:name=\"scroll-only-inline\"/>"
            + "<ac:structured-macro ac:name=\"scroll-pi\"/><ac:structured-macro ac:name=\"scroll-title\"/>"
            + "<ac:structured-macro ac:name=\"scroll-annotation\"/><ac:structured-macro ac:name=\"scroll-indexterm\"/>"
            + "<ac:structured-macro ac:name=\"index-term\"/><ac:structured-macro ac:name=\"attachments\"/>"
            + "<ac:structured-macro ac:name=\"scroll-tablelayout\"/>"
            + "<ac:structured-macro ac:name=\"scroll-ignore\"><ac:rich-text-body><p>ignored</p></ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"scroll-ignore-inline\"><ac:rich-text-body>ignored</ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"children\"><ac:parameter ac:name=\"depth\">2</ac:parameter>"
            + "<ac:parameter ac:name=\"style\">h3</ac:parameter></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"toc\"><ac:parameter ac:name=\"maxLevel\">2</ac:parameter>"
            + "<ac:parameter ac:name=\"style\">none</ac:parameter></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"toc-zone\"><ac:parameter ac:name=\"location\">top</ac:parameter>"
            + "<ac:parameter ac:name=\"style\">none</ac:parameter><ac:rich-text-body><h2>Zone</h2></ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"table-plus\"><ac:rich-text-body><p>table-plus body</p></ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"cache\"><ac:rich-text-body><p>cache body</p></ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"section\"><ac:rich-text-body><ac:structured-macro ac:name=\"column\">"
            + "<ac:rich-text-body><p>column body</p></ac:rich-text-body></ac:structured-macro></ac:rich-text-body></ac:structured-macro>"
            + "<ac:structured-macro ac:name=\"numberedheadings\"><ac:rich-text-body><h1>Numbered</h1></ac:rich-text-body></ac:structured-macro>";

    @Test
    public void exportFormsOfMacrosWithTocAndChildrenProcessed() throws Exception {
        String storage = transform(true, true, false, false);
        for (String renamed : new String[] {"gliffy", "expand", "only", "only-inline", "pi", "title", "annotation", "attachments",
                "tablelayout"}) {
            assertTrue(renamed + ": " + storage, storage.contains("<ac:structured-macro ac:name=\"scroll-pdf-" + renamed + "\"></ac:structured-macro>"));
        }
        assertTrue(storage, storage.startsWith("<ac:structured-macro ac:name=\"scroll-pdf-code\"><ac:plain-text-body><![CDATA[a < b]]>"
                + "</ac:plain-text-body></ac:structured-macro><ac:structured-macro ac:name=\"scroll-pdf-code\">"));
        assertEquals(storage, 2, storage.split("ac:name=\"scroll-pdf-index-term\"").length - 1);
        assertFalse(storage, storage.contains("ignore"));
        assertTrue(storage, storage.contains("<ac:structured-macro ac:name=\"children\"><ac:parameter ac:name=\"depth\">2"
                + "</ac:parameter></ac:structured-macro>"));
        assertTrue(storage, storage.contains("<ac:structured-macro ac:name=\"scroll-pdf-toc\"><ac:parameter ac:name=\"maxLevel\">2"
                + "</ac:parameter><ac:parameter ac:name=\"class\">toc</ac:parameter></ac:structured-macro>"));
        assertTrue(storage, storage.contains("<ac:structured-macro ac:name=\"toc-zone\"><ac:parameter ac:name=\"location\">top"
                + "</ac:parameter><ac:parameter ac:name=\"class\">toc-zone</ac:parameter><ac:rich-text-body><h2>Zone</h2>"));
        assertTrue(storage, storage.endsWith("<p>table-plus body</p><p>cache body</p><p>column body</p><h1>Numbered</h1>"));
    }

    @Test
    public void withoutTocAndChildrenProcessingButWithSectionsAsTablesAndNumberedHeadings() throws Exception {
        String storage = transform(false, false, true, true);
        assertFalse(storage, storage.contains("children"));
        assertFalse(storage, storage.contains("toc"));
        assertTrue(storage, storage.endsWith("<h2>Zone</h2><p>table-plus body</p><p>cache body</p>"
                + "<ac:structured-macro ac:name=\"section\"><ac:rich-text-body><ac:structured-macro ac:name=\"column\">"
                + "<ac:rich-text-body><p>column body</p></ac:rich-text-body></ac:structured-macro></ac:rich-text-body>"
                + "</ac:structured-macro><ac:structured-macro ac:name=\"numberedheadings\"><ac:rich-text-body><h1>Numbered</h1>"
                + "</ac:rich-text-body></ac:structured-macro>"));
    }

    /** STORAGE through the transformer in a render for Scroll with the options of a DefaultSourceRendererContext. */
    private static String transform(boolean children, boolean toc, boolean sectionColumnAsTable, boolean numberedHeadings)
            throws Exception {
        String renderContext = "com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext";
        callStatic(renderContext, "setRenderedForScroll");
        callStatic(renderContext, "setSourceRendererContext", create("com.k15t.scroll.core.source.DefaultSourceRendererContext",
                children, toc, sectionColumnAsTable, numberedHeadings));
        try {
            return ((Transformer) module("source-transformer")).transform(new StringReader(STORAGE), new DefaultConversionContext(
                    HostTests.host().getHostContext().getBean(PageManager.class).getPage("DOC", "Export samples").toPageContext()));
        } finally {
            callStatic(renderContext, "destroy");
        }
    }
}
