/*
 * Compiles each XPath expression with the prefix h bound to the XHTML namespace and evaluates it
 * against a JDOM element, returning either every match or the first match.
 */
package com.k15t.scroll.core.util;

import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class XPathUtil {

    public static List<?> evaluateXPath(String xpathExpression, Element htmlElement) throws JDOMException {
        XPath xpath = XPath.newInstance(xpathExpression);
        xpath.addNamespace("h", TagsoupUtil.XHTML_NAMESPACE);
        return xpath.selectNodes(htmlElement);
    }

    public static Element getElement(String xpathExpression, Element htmlElement) throws JDOMException {
        XPath xpath = XPath.newInstance(xpathExpression);
        xpath.addNamespace("h", TagsoupUtil.XHTML_NAMESPACE);
        // A null result means no match, and a first match that is not an element throws
        // ClassCastException.
        return (Element) xpath.selectSingleNode(htmlElement);
    }
}
