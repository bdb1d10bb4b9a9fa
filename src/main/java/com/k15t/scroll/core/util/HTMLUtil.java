/*
 * Static helpers for reading and escaping HTML held as JDOM elements. They test CSS classes,
 * attributes and inline style declarations, gather descendant text, pick children in the XHTML
 * namespace and escape strings for HTML 4 output. hasStyle and getCssAttributeValue both parse a
 * style attribute by splitting on ';', but hasStyle matches whole declarations against a regex
 * while getCssAttributeValue looks up one property by name.
 */
package com.k15t.scroll.core.util;

import com.k15t.scroll.core.builder.Constants;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

public class HTMLUtil {

    /**
     * Non breaking space - &nbsp;
     */
    public static final char NON_BREAKING_SPACE = (char) 160;

    /**
     * The match is exact and case sensitive, so "Foo" does not match class "foo".
     */
    public static boolean hasClass(String value, Element htmlElement) {
        String[] classValues = extractCssClasses(htmlElement);
        return ArrayUtils.contains(classValues, value);
    }

    public static String[] extractCssClasses(Element element) {
        // Only spaces are stripped and split on, so a tab stays inside a class name. A missing
        // attribute gives null, which isNotBlank rejects, yielding an empty array. Example: " a  b
        // " becomes "a b" and splits into ["a", "b"].
        final String classAttributeValue = StringUtils.strip(element.getAttributeValue("class"), " ");
        return StringUtils.isNotBlank(classAttributeValue) ? classAttributeValue.split("[ ]+") : new String[]{};
    }

    public static boolean hasAttribute(String value, Element htmlElement) {
        return htmlElement.getAttribute(value) != null;
    }

    public static boolean hasDataAttribute(Element htmlElement) {
        List attributes = htmlElement.getAttributes();
        for (Object attribute1 : attributes) {
            Attribute attribute = (Attribute) attribute1;
            // The prefix test ignores case, so "DATA-id" counts as a data attribute too.
            if (StringUtils.startsWithIgnoreCase(attribute.getName(), "data-")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates the text and CDATA descendants of the element, separated by spaces.
     */
    public static String getDecendantsText(Element element, boolean trim) {
        StringBuffer buf = new StringBuffer();
        Filter textOnly = new ContentFilter(ContentFilter.TEXT | ContentFilter.CDATA);
        Iterator<?> it = element.getDescendants(textOnly);
        while (it.hasNext()) {
            Text textElement = (Text) it.next();
            // A space is appended after every text node, even one that trims to nothing, so the
            // final trim only removes the last one. Example: texts "a", "  ", "b" with trim give
            // "a  b", with two spaces in the middle.
            if (trim) {
                buf.append(textElement.getTextTrim());
            } else {
                buf.append(textElement.getText());
            }
            buf.append(" ");
        }

        return buf.toString().trim();
    }

    public static List<Element> getXhtmlChildren(Element element, String name) {
        // Children with the same local name in another or no namespace are not returned.
        return element.getChildren(name, Constants.XHTML_NAMESPACE);
    }

    public static boolean hasStyle(Pattern pattern, Element htmlElement) {
        if (hasAttribute("style", htmlElement)) {
            String styleAttributeValue = htmlElement.getAttributeValue("style");
            if (StringUtils.isNotEmpty(styleAttributeValue)) {
                String[] styleValues = styleAttributeValue.split(";");
                for (String styleValue : styleValues) {
                    if (StringUtils.isNotEmpty(styleValue)) {
                        // matches() needs the whole declaration to fit the pattern, including the
                        // whitespace left after splitting. Example: "color:red; font-weight:bold"
                        // yields " font-weight:bold" with a leading space, which a pattern like
                        // "font-weight:.*" does not match.
                        Matcher matcher = pattern.matcher(styleValue);
                        if (matcher.matches()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public static String getCssAttributeValue(String style, String cssAttributeName) {
        return getCssAttributeValue(style, cssAttributeName, true);
    }

    /**
     * @param style             the style attribute value to search for <code>cssAttributeName</code>
     * @param cssAttributeName  the name of the CSS attribute to read from style
     * @param removeImportant   remove ' !important' from the return value, if that exists
     * @return the attribute value for <code>cssAttributeName</code> found in <code>style</code> or
     * <code>null</code> if <code>style</code> is <code>null</code> or <code>cssAttributeName</code> is not found
     */
    public static String getCssAttributeValue( String style, String cssAttributeName, boolean removeImportant ){
        // With no style there is nothing to search, matching the null result documented above.
        if (style == null) {
            return null;
        }

        String value = null;
        for (String attr : style.split(";")) {
            String[] pair = attr.split(":");
            // A declaration must split into exactly two parts, so a value that itself contains ':'
            // (as in a url with a scheme) is never found. The property name is compared without
            // case after trimming.
            if (pair.length == 2 && StringUtils.equalsIgnoreCase(cssAttributeName, StringUtils.trim(pair[0]))) {
                if (StringUtils.isNotBlank(pair[1])) {
                    value = StringUtils.trim(pair[1]);
                }
                // The loop stops at the first declaration with the name even when its value is
                // blank, leaving the result null instead of trying later ones.
                break;
            }
        }

        // Removes a trailing "important" and then a "!" with the spaces around them. Example: "red
        // !important" becomes "red !", then "red".
        if (removeImportant && (value != null)) {
            value = StringUtils.removeEndIgnoreCase(value, "important");
            value = value.trim();
            value = StringUtils.removeEnd(value, "!");
            value = value.trim();
        }
        return value;
    }

    public static String removeNonBreakingSpaceChars(String text) {
        return StringUtils.remove(text, NON_BREAKING_SPACE);
    }


    /**
     * The first three tables are the usual HTML 4 entity sets; the apostrophe table is added so
     * that ' is escaped as well.
     */
    private static final CharSequenceTranslator ESCAPE_HTML4_AND_APOS = new AggregateTranslator(
                    new LookupTranslator(EntityArrays.BASIC_ESCAPE()),   // <, >, &, "
                    new LookupTranslator(EntityArrays.ISO8859_1_ESCAPE()),
                    new LookupTranslator(EntityArrays.HTML40_EXTENDED_ESCAPE()),
                    new LookupTranslator(EntityArrays.APOS_ESCAPE()));

    public static String escapeHtml4( String input) {
        return ESCAPE_HTML4_AND_APOS.translate(input);
    }

}
