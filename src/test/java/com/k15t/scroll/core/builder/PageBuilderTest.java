/*
 * Cleans a fixed HTML string with TagsoupUtil, wraps it as the rendered source of page 42 and
 * builds the page model with a resource loader that finds nothing, then walks the tree. The h1
 * headings become top-level sections and the h2 nests under the h1 before it. Paragraphs, lists,
 * tables and pre blocks land in the section they follow. The text helper flattens any subtree to
 * plain text, so the assertions can ignore formatting nodes.
 */
package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.builder.impl.DefaultBuilderConfig;
import com.k15t.scroll.core.context.DefaultScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.block.ItemizedList;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Preformatted;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.divisions.Page;
import com.k15t.scroll.core.model.divisions.Section;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Italics;
import com.k15t.scroll.core.model.inline.formatting.emphasis.Strong;
import com.k15t.scroll.core.model.inline.link.Link;
import com.k15t.scroll.core.source.DefaultRenderedSource;
import com.k15t.scroll.core.util.TagsoupUtil;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Builds the model of a rendered page and checks the tree.
 */
public class PageBuilderTest {

    @Test
    public void buildsNestedSectionsAndContentFromRenderedHtml() throws Exception {
        String html = "<html><body><h1 id=\"Intro\">Intro</h1>"
                + "<p>Some <strong>bold</strong> text and a <a href=\"http://example.com/\">link</a>.</p>"
                + "<h2 id=\"Details\">Details</h2><ul><li>one</li><li>two</li></ul>"
                + "<table><tbody><tr><th>A</th><th>B</th></tr><tr><td>1</td><td>2</td></tr></tbody></table>"
                + "<pre>x = 1;</pre>"
                + "<h1 id=\"Intro\">Intro again</h1><p>End <small>in small</small> <font>print</font> <em class=\"note\">noted</em></p></body></html>";
        // The first argument, 42, reappears as the page id and in the section identifiers; the
        // title comes from the third argument, not from the HTML.
        DefaultRenderedSource source = new DefaultRenderedSource("42", "t", "Title",
                Collections.<String, String>emptyMap(), TagsoupUtil.getCleanHtmlDoc(new StringReader(html)).getRootElement());
        DefaultBuilderConfig config = new DefaultBuilderConfig();
        DefaultScrollProcessingContext context = new DefaultScrollProcessingContext();
        // The same config instance is set on the context and handed to createPageBuilder, and the
        // source is set as current on the context as well as passed to build.
        context.setBuilderConfig(config);
        context.setCurrentSource(source);
        // Every lookup returns null, so the builder finds no loadable resource.
        ResourceLoader noResources = new ResourceLoader() {
            @Override
            public Resource getResource(String location) {
                return null;
            }
        };

        Page page = new BuilderFactory(noResources).createPageBuilder(config).build(context, source, false);

        assertEquals("Title", page.getTitle());
        assertEquals("42", page.getPageId());
        List<Section> sections = page.getChildren(Section.class);
        // Only the two h1 sections are direct children of the page; Details sits inside the first
        // one.
        assertEquals(2, page.getContentSize());
        assertEquals("Intro", sections.get(0).getTitle());
        // The identifier is src-, the source id, an underscore and the heading id: src-42_Intro.
        assertEquals("src-42_Intro", sections.get(0).getUniqueIdentifier());
        // the second heading with the same id gets a counter, so anchors stay unique on the page
        assertEquals("src-42_Intro2", sections.get(1).getUniqueIdentifier());
        // The heading text "Intro again" becomes the section title and is not part of the
        // section's content text.
        assertEquals("End in small print noted", text(sections.get(1)));
        // small and a font tag without color add no formatting; em is italic and keeps its class
        Para end = (Para) sections.get(1).getChild(0);
        assertEquals(1, end.getChildren(Italics.class).size());
        assertEquals("noted", text(end.getFirstChild(Italics.class)));
        assertEquals("note", end.getFirstChild(Italics.class).getAnnotations(HTMLClassAttribute.class).get(0).getClassValue());

        Section intro = sections.get(0);
        Para para = (Para) intro.getChild(0);
        assertEquals("Some bold text and a link.", text(para));
        assertEquals("bold", text(para.getFirstChild(Strong.class)));
        assertEquals("http://example.com/", para.getFirstChild(Link.class).getUriAsString());

        // The h2 section is Intro's second child, after the paragraph, and getRoot walks up from
        // it to the page.
        Section details = (Section) intro.getChild(1);
        assertEquals("Details", details.getTitle());
        assertEquals(page, details.getRoot());
        ItemizedList list = (ItemizedList) details.getChild(0);
        assertEquals(2, list.getContentSize());
        assertEquals("two", text(list.getChild(1)));

        Table table = (Table) details.getChild(1);
        // The row of th cells goes to the table header, so only the td row stays in the body.
        List<Table.Row> rows = table.getBody().getChildren(Table.Row.class);
        assertEquals("A", text(table.getHeader().getChild(0).getChild(0)));
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getCells().size());
        assertEquals("2", text(rows.get(0).getCells().get(1)));

        // The pre text is kept verbatim, spaces and semicolon included.
        assertEquals("x = 1;", text((Preformatted) details.getChild(2)));
    }

    /**
     * Concatenates the text of every SimpleText leaf below the element, depth first in content
     * order; an element with no content yields an empty string.
     */
    private static String text(Element element) {
        if (element instanceof SimpleText) {
            return ((SimpleText) element).getText();
        }
        StringBuilder sb = new StringBuilder();
        for (Element child : element.getContent()) {
            sb.append(text(child));
        }
        return sb.toString();
    }
}
