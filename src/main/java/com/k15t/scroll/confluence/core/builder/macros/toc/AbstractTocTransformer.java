/*
 * Rewrites the table-of-contents blocks in an XHTML page into freshly built nested lists. Each
 * subclass supplies the class name of the div to look for. For each matching div, every anchor is
 * resolved through its "#id" fragment to an h1 to h6 heading anywhere in the page. The heading
 * level places the anchor in a tree built by HierarchyStack, render turns that tree into nested ul
 * and li elements, and the new div replaces the old one at the same position. The whole document
 * is returned serialized, or null when nothing matched or any anchor cannot be resolved.
 */
package com.k15t.scroll.confluence.core.builder.macros.toc;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.k15t.scroll.confluence.core.source.AbstractDocumentTransformer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTocTransformer extends AbstractDocumentTransformer {

    private final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Returns either the complete rewritten page or null, never a partial result.
     */
    protected String transform(Document input, ConversionContext conversionContext) throws XhtmlException {
        logger.debug("Starting to transform content of page: {}", conversionContext.getEntity());

        if (input != null) {
            try {
                XPath xpath = XPath.newInstance("//h:div[@class='" + getClassName() + "']");
                xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
                List<Element> tocList = xpath.selectNodes(input);

                if (CollectionUtils.isEmpty(tocList)) {
                    return null;
                }

                for (int i = 0; i < tocList.size(); i++) {
                    Element toc = tocList.get(i);

                    Element hierarchyStackRoot = new Element("root");
                    HierarchyStack hierarchyStack = new HierarchyStack(hierarchyStackRoot);

                    xpath = XPath.newInstance(".//h:a");
                    xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
                    List<Element> anchorList = xpath.selectNodes(toc);
                    for (Element a : anchorList) {

                        String href = a.getAttributeValue("href");
                        // Only the part after the first "#" is used. An href without "#" gives an
                        // empty id.
                        String id = StringUtils.substringAfter(href, "#");

                        // the id is bound as a variable so quotes in it cannot break the expression
                        xpath = XPath.newInstance("//h:h1[@id=$id]" +
                                " | //h:h2[@id=$id]" +
                                " | //h:h3[@id=$id]" +
                                " | //h:h4[@id=$id]" +
                                " | //h:h5[@id=$id]" +
                                " | //h:h6[@id=$id]");
                        xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
                        xpath.setVariable("id", String.valueOf(id));
                        Element heading = (Element) xpath.selectSingleNode(input);

                        if (heading != null) {
                            // The heading element name gives the level, so "h3" yields 3.
                            String level = StringUtils.substringAfter(heading.getName(), "h");

                            if (a.getContentSize() > 0) {

                                Element item = new Element("item");
                                item.setAttribute("href", a.getAttributeValue("href"));
                                if (a.getContent(0) instanceof Text) {
                                    item.setAttribute("text", ((Text) a.getContent(0)).getText());
                                } else {
                                    // Used when the anchor's first child is not text. For example,
                                    // an anchor holding a span with "Intro" gets the text "Intro".
                                    item.setAttribute("text", getDecendantsText(a));
                                }

                                hierarchyStack.wireParent(Integer.parseInt(level), item);
                            } else {
                                logger.debug("Toc Heading Element Expected");
                                // One unresolvable anchor cancels the whole page. Tocs already
                                // replaced in the tree are not serialized.
                                return null;
                            }
                        } else {
                            logger.debug("Toc Heading Element Expected");
                            return null;
                        }

                    }

                    Element newTocElement = new Element("div");
                    newTocElement.setAttribute("class", getClassName());

                    Element ul = new Element("ul");
                    // The top-level list is pushed first onto an emptied stack, so render starts
                    // at level ulStack.size() = 1.
                    ulStack.clear();
                    ulStack.push(ul);
                    newTocElement.addContent(ul);

                    try {
                        render(hierarchyStackRoot, ulStack.size(), newTocElement, true, false);
                    } catch (IllegalStateException e) {
                        logger.debug(e.getMessage(), e);
                        return null;
                    }

                    Element parent = toc.getParentElement();

                    // The new div is inserted at the old div's index so that the content keeps its
                    // order.
                    int index = parent.indexOf(toc);
                    toc.detach();
                    parent.addContent(index, newTocElement);
                }

                // Serialization happens only after every toc on the page has been rebuilt.
                StringWriter output = new StringWriter();
                XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
                xmlOutputter.output(input, output);

                return output.toString();
            } catch (IOException e) {
                // Parse and output errors are only logged, and the method then falls through to
                // return null.
                logger.debug("There was a problem processing the toc", e);
            } catch (JDOMException e) {
                logger.debug("There was a problem processing the toc", e);
            } finally {
                logger.debug("Finished content transformation of page: {}", conversionContext.getEntity());
            }
        }

        logger.debug("Nothing to transform, returning null.");
        return null;
    }


    /**
     * Concatenates all text and CDATA below the element in document order, including text nested
     * in child elements.
     */
    public String getDecendantsText(Element element) {
        StringBuffer buf = new StringBuffer();
        Filter textOnly = new ContentFilter(ContentFilter.TEXT | ContentFilter.CDATA);
        Iterator<?> it = element.getDescendants(textOnly);
        while (it.hasNext()) {
            Text textElement = (Text) it.next();
            buf.append(textElement.getText());
        }
        return buf.toString();
    }


    /**
     * Builds the heading tree below a root element. The stack size equals the level that a new
     * item would take. When a level is skipped, a placeholder "h" element fills the gap. For
     * example, after an h1 item the size is 2. An h3 then adds a placeholder under the h1 item
     * (size 3) and puts the h3 item beneath it (size 4). A following h2 pops back to size 2 and
     * becomes a sibling of the placeholder under the h1 item.
     */
    private class HierarchyStack {

        private final String name = "h";
        private Stack<Element> stack = new Stack<Element>();

        public HierarchyStack(Element hierachy) {
            stack.push(hierachy);
        }

        public void wireParent(int level, Element contentElement) {
            Element currentElement = stack.peek();

            if (level > stack.size()) {
                Element newElement = new Element(name);
                currentElement.addContent(newElement);
                stack.push(newElement);
                wireParent(level, contentElement);
            } else if (level == stack.size()) {
                Element createdElement = createElement(contentElement);
                currentElement.addContent(createdElement);
                stack.push(createdElement);
            } else {
                stack.pop();
                wireParent(level, contentElement);
            }

        }

        private Element createElement(Element contentElement) {
            return contentElement;
        }

    }

    /**
     * Holds the list currently receiving li elements, with nested lists pushed above it. It is
     * kept on the instance across the recursive render calls for one toc.
     */
    private Stack<Element> ulStack = new Stack<Element>();


    /**
     * Item elements become li elements in the list on top of ulStack. The first item at a level
     * deeper than 1 opens a new ul inside its parent li, and the last item at that level closes it
     * again. Non-item elements, such as the root and the placeholders, pass their children through
     * at the same level and parent while merging the first and hasNext flags. As a result, a
     * placeholder adds no extra list, so an h3 under an h1 is nested one list deep.
     */
    private void render(Element element, int level, Element parent, boolean first, boolean hasNext) {
        if ("item".equals(element.getName())) {
            if (first && level != 1) {
                Element ul = new Element("ul");
                ulStack.push(ul);
                parent.addContent(ul);
            }

            Element ul = ulStack.peek();
            Element li = new Element("li");
            Element a = new Element("a");
            a.setAttribute("href", element.getAttributeValue("href"));
            a.addContent(new Text(element.getAttributeValue("text")));

            li.addContent(a);
            ul.addContent(li);
            List<Element> children = element.getChildren();
            Iterator<Element> childrenIterator = children.iterator();

            while (childrenIterator.hasNext()) {
                Element e = childrenIterator.next();
                render(e, level + 1, li, children.get(0) == e, childrenIterator.hasNext());
            }
            if (!hasNext && level != 1) {
                ulStack.pop();
            }
        } else {
            List<Element> children = element.getChildren();
            Iterator<Element> childrenIterator = children.iterator();

            while (childrenIterator.hasNext()) {
                Element e = childrenIterator.next();
                render(e, level, parent, first && children.get(0) == e, hasNext || childrenIterator.hasNext());
            }
        }
    }


    /**
     * Gives the class attribute value that is used both to find the original divs and on the
     * replacement divs.
     */
    protected abstract String getClassName();

}
