/*
 * Builds the model of a sample page through ScrollRendering, runs one named postprocessor module
 * on it as a user request, and compares a compact text description of the model before and after.
 * describe walks the element tree recursively, so the expected strings are written in its
 * notation. Each test builds a fresh context and page. process must run after build, because the
 * postprocessors change that same page object, which describe then reads again.
 */
package com.k15t.scroll.confluence.core.builder.postprocessor;

import com.k15t.scroll.confluence.core.source.ScrollRendering;

import host.PluginObjects;

import org.junit.Test;

import java.util.List;

import static host.PluginObjects.call;
import static host.PluginObjects.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's postprocessor modules on the models its PageBuilder builds from the sample pages rendered for Scroll,
 * as the build step of an export runs them.
 */
public class PostprocessorsIT {

    @Test
    public void thumbnailsBecomeTheirImagesAndSizedImagesLoseTheirWidth() throws Exception {
        // Format pattern with the current source's id as argument 1 and the second image's width
        // as argument 2. It is reused for the state after processing, with thumbnails swapped for
        // attachments.
        String images = "Section(Images)[Para[InlineImage(/download/thumbnails/%1$s/diagram.png?version=1&api=v2 width null), "
                + "InlineImage(/download/attachments/%1$s/diagram.png?version=1&api=v2 width %2$s)]";
        Object context = ScrollRendering.context("Export samples");
        Object page = ScrollRendering.build(context);
        String id = (String) call(call(context, "getCurrentSource"), "getId");
        assertContains(describe(page), String.format(images, id, "300"));
        // After the thumbnail postprocessor both images point at the attachment, and the width of
        // 300 becomes null.
        process("thumbnail", context, page);
        assertContains(describe(page), String.format(images.replace("thumbnails", "attachments"), id, "null"));
    }

    @Test
    public void galleryTableBecomesAParagraphOfCaptionedImages() throws Exception {
        Object context = ScrollRendering.context("Export samples");
        Object page = ScrollRendering.build(context);
        // Before the gallery postprocessor the gallery is a table whose cells have the
        // gallery-image class and hold an image inside a paragraph.
        assertContains(describe(page), "Table[Header, Footer, Body[Row[Cell(gallery-image)[Para[Image(");
        process("macro-postprocessor-gallery", context, page);
        String image = "Image(/download/attachments/" + call(call(context, "getCurrentSource"), "getId")
                + "/diagram.png?version=1&api=v2 width null; macro-gallery-image; ";
        // Each image loses its width and gains the macro-gallery-image class and its caption,
        // which describe joins with semicolons; the new paragraph takes the macro-gallery class.
        assertContains(describe(page), "Para(macro-gallery)[" + image + "The diagram), " + image + "The same diagram)]");
    }

    @Test
    public void globalPageLabelsBecomeIndexTermsOfThePage() throws Exception {
        Object context = ScrollRendering.context("Release notes");
        Object page = ScrollRendering.build(context);
        process("pagelabelindexterm", context, page);
        // The labels become two index term annotations on the page with normal significance and
        // the page title as topic title; the second one holds two terms.
        assertEquals("[IndextermAnnotation{significance='normal', terms=[Export], topicTitle='Release notes'}, "
                + "IndextermAnnotation{significance='normal', terms=[Release Notes, Version 1], topicTitle='Release notes'}]",
                String.valueOf(call(page, "getAnnotations")));
    }

    @Test
    public void whitespaceAndLineBreaksAreTrimmedAndHeadingsUnwrapped() throws Exception {
        Object context = ScrollRendering.context("Draft");
        Object page = ScrollRendering.build(context);
        // The whole tree before processing: text with leading and trailing spaces between two line
        // breaks, and a heading wrapped in a paragraph inside a table cell.
        assertEquals("Page(Draft)[Para[LineBreak, SimpleText( Spaced text ), LineBreak], Table[Header, Footer, Body[Row[Cell["
                + "Para[Heading(Cell heading)]]]]]]", describe(page));
        // The three postprocessors run in this order on the same page, and each assertion checks
        // only the part it changes. Whitespace trims the text, linebreaks drops the breaks at the
        // paragraph's ends, and heading-unwrap lifts the heading out of its paragraph.
        process("whitespace", context, page);
        assertContains(describe(page), "Para[LineBreak, SimpleText(Spaced text), LineBreak]");
        process("linebreaks", context, page);
        assertContains(describe(page), "Para[SimpleText(Spaced text)]");
        process("heading-unwrap", context, page);
        assertContains(describe(page), "Cell[Heading(Cell heading)]");
    }

    private static void process(String postprocessor, Object context, Object page) throws Exception {
        Object module = module(postprocessor);
        // The module's process method is called inside a request of the user, with the build
        // context and the page.
        PluginObjects.asRequestOf("user", () -> call(module, "process", context, page));
    }

    /** The type of the model element, its text, title, image source and width or classes, and its content. */
    private static String describe(Object element) throws Exception {
        // The detail shown is picked by simple class name only, so other classes print just their
        // name, annotations and content.
        StringBuilder description = new StringBuilder(element.getClass().getSimpleName());
        StringBuilder details = new StringBuilder();
        if (element.getClass().getSimpleName().equals("SimpleText")) {
            details.append(call(element, "getText"));
        } else if (element.getClass().getSimpleName().matches("Page|Section|Heading")) {
            details.append(call(element, "getTitle"));
        } else if (element.getClass().getSimpleName().matches("(Inline)?Image")) {
            details.append(call(element, "getSrc")).append(" width ").append(call(element, "getWidth"));
        }
        // Only class attributes and text annotations are printed, in annotation order and
        // separated by semicolons; any other annotation is left out.
        for (Object annotation : (List<?>) call(element, "getAnnotations")) {
            String type = annotation.getClass().getSimpleName();
            if (type.equals("HTMLClassAttribute") || type.equals("TextAnnotation")) {
                details.append(details.length() > 0 ? "; " : "")
                        .append(call(annotation, type.equals("TextAnnotation") ? "getText" : "getClassValue"));
            }
        }
        if (details.length() > 0) {
            description.append('(').append(details).append(')');
        }
        List<?> content = (List<?>) call(element, "getContent");
        for (int i = 0; i < content.size(); i++) {
            // Children are printed as [a, b], with the closing bracket added after the last child;
            // an element with no content gets no brackets.
            description.append(i == 0 ? "[" : ", ").append(describe(content.get(i))).append(i == content.size() - 1 ? "]" : "");
        }
        return description.toString();
    }

    private static void assertContains(String description, String expected) {
        assertTrue(description, description.contains(expected));
    }
}
