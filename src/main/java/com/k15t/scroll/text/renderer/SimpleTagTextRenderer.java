/*
 * Writes an element as a named HTML tag pair: the start tag carries an optional id and a class
 * attribute, and the end tag is built once at construction. The shared constants cover block,
 * list, table, inline-format and error tags, and the two error ones add the extra class "error".
 * Output goes straight to the given Writer: writeStart produces the opening tag and writeEnd the
 * matching closing tag.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang3.StringUtils;

public class SimpleTagTextRenderer extends AbstractTextRenderer {

    public static final SimpleTagTextRenderer PARAGRAPH = new SimpleTagTextRenderer("p");
    public static final SimpleTagTextRenderer ITEMIZED_LIST = new SimpleTagTextRenderer("ul");
    public static final SimpleTagTextRenderer ORDERED_LIST = new SimpleTagTextRenderer("ol");
    public static final SimpleTagTextRenderer TABLE_HEADER = new SimpleTagTextRenderer("thead");
    public static final SimpleTagTextRenderer TABLE_FOOTER = new SimpleTagTextRenderer("tfoot");
    public static final SimpleTagTextRenderer TABLE_BODY = new SimpleTagTextRenderer("tbody");
    public static final SimpleTagTextRenderer ITEM = new SimpleTagTextRenderer("li");

    public static final SimpleTagTextRenderer ITALIC = new SimpleTagTextRenderer("i");
    public static final SimpleTagTextRenderer MONOSPACED = new SimpleTagTextRenderer("tt");
    public static final SimpleTagTextRenderer PREFORMATTED = new SimpleTagTextRenderer("pre");
    public static final SimpleTagTextRenderer STRIKETHROUGH = new SimpleTagTextRenderer("del");
    public static final SimpleTagTextRenderer STRONG = new SimpleTagTextRenderer("strong");
    public static final SimpleTagTextRenderer SUBSCRIPT = new SimpleTagTextRenderer("sub");
    public static final SimpleTagTextRenderer SUPERSCRIPT = new SimpleTagTextRenderer("sup");
    public static final SimpleTagTextRenderer UNDERLINED = new SimpleTagTextRenderer("u");

    public static final SimpleTagTextRenderer ERROR_INLINE = new SimpleTagTextRenderer("span", "error");
    public static final SimpleTagTextRenderer ERROR_BLOCK = new SimpleTagTextRenderer("div", "error");

    private final String startTagName;
    private final String additionalClassNames;
    /**
     * Closing tag built once, e.g. "</p>" for tag name "p", so writeEnd needs only one write per
     * element.
     */
    private final String endTag;

    public SimpleTagTextRenderer(String tagName, String additionalClassNames) {
        this.startTagName = tagName;
        this.additionalClassNames = additionalClassNames;
        this.endTag = "</" + tagName + ">";
    }

    public SimpleTagTextRenderer(String tag) {
        this.startTagName = tag;
        // With no extra classes, the class attribute ends with the separating space written in
        // writeStart.
        this.additionalClassNames = "";
        this.endTag = "</" + tag + ">";
    }

    @Override
    protected void writeStart(Element element, Writer writer, TextExportContext context) throws IOException {
        writer.write("<");
        writer.write(startTagName);
        // isNotBlank leaves out the id attribute for null, empty or whitespace-only identifiers.
        if (StringUtils.isNotBlank(element.getUniqueIdentifier())) {
            writer.write(" id=\"");
            writer.write(element.getUniqueIdentifier());
            writer.write("\"");
        }
        // The class attribute is always written as element classes, a space, then the extra names;
        // e.g. ERROR_INLINE with element classes "x" gives <span class="x error">.
        writer.write(" class=\"");
        writer.write(getCssClasses(element));
        writer.write(" ");
        writer.write(additionalClassNames);
        writer.write("\">");
    }


    @Override
    protected void writeEnd(Element element, Writer writer, TextExportContext context) throws IOException {
        writer.write(endTag);
    }

}
