package com.k15t.scroll.core.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Helper class to work with html by cleaning html into xhtml and query it using xpath
 */
public class TagsoupUtil {

    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /**
     * Cleans the given html into an xhtml document and writes it as UTF-8.
     *
     * @param in html to clean
     * @param out xhtml output
     */
    public static void cleanupXhtml(Reader in, Writer out) throws JDOMException, IOException {
        XMLOutputter xmlOut = new XMLOutputter();
        Format format = Format.getRawFormat();
        // With a Writer, this only sets the encoding named in the XML declaration. The Writer
        // decides the actual bytes.
        format.setEncoding("UTF-8");
        xmlOut.setFormat(format);
        xmlOut.output(getCleanHtmlDoc(in), out);
        out.flush();
    }

    /**
     * Guarantees that everything ends up nicely inside a div element.
     * This makes it significantly easier later on to work with the document.
     *
     * @param in html to clean
     * @param out xhtml output
     * @param skipHtmlElement if set to true html and body elements will be skipped and everything is wrapped in div
     */
    public static void cleanupXhtml(Reader in, Writer out, boolean skipHtmlElement) throws JDOMException, IOException {

        if (skipHtmlElement) {
            in = new StringReader("<html><body><div>" + IOUtils.toString(in) + "</div></body></html>");
            Document document = getCleanHtmlDoc(in);

            // The path only matches elements in XHTML_NAMESPACE, so the "h" prefix must be bound
            // before selecting.
            XPath xpath = XPath.newInstance("/h:html/h:body/h:div");
            xpath.addNamespace("h", XHTML_NAMESPACE);
            Element node = (Element) xpath.selectSingleNode(document);

            XMLOutputter xmlOut = new XMLOutputter();
            Format format = Format.getRawFormat();
            format.setEncoding("UTF-8");
            xmlOut.setFormat(format);
            xmlOut.output(node, out);
            out.flush();
        } else {
            cleanupXhtml(in, out);
        }
    }


    public static Document getCleanHtmlDoc(Reader in) throws JDOMException, IOException {
        // SAXBuilder loads the TagSoup parser by class name. Pointing the context class loader at
        // this class's loader lets that lookup find it, and the finally block restores the
        // caller's loader even when parsing throws.
        final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(TagsoupUtil.class.getClassLoader());
        try {
            SAXBuilder builder = new SAXBuilder("org.ccil.cowan.tagsoup.Parser");
            return builder.build(in);
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }
}
