// Stand-in for the host's (Confluence's) API: the factory of StAX readers over storage format.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Reads a storage-format fragment as StAX events. The fragment is wrapped in a root element that declares XHTML as
 * the default namespace and the ac: and ri: prefixes, so the events start and end with that root. HTML entity
 * references outside CDATA sections become character references; text is coalesced into single events.
 */
public class DefaultXmlEventReaderFactory implements XmlEventReaderFactory {

    public static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
    public static final String AC_NS = "http://atlassian.com/content";
    public static final String RI_NS = "http://atlassian.com/resource/identifier";

    private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg"
        + " macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave"
        + " Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde"
        + " Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc"
        + " atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute"
        + " ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";
    private static final String OTHERS = "ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207"
        + " ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224"
        + " bull 8226 hellip 8230 permil 8240 lsaquo 8249 rsaquo 8250 euro 8364 trade 8482 larr 8592 rarr 8594"
        + " harr 8596 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 fnof 402 circ 710 tilde 732";
    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();
    private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

    static {
        String[] latin1 = LATIN1.split(" ");
        for (int i = 0; i < latin1.length; i++) {
            ENTITIES.put(latin1[i], 160 + i);
        }
        String[] others = OTHERS.split(" ");
        for (int i = 0; i < others.length; i += 2) {
            ENTITIES.put(others[i], Integer.valueOf(others[i + 1]));
        }
    }

    @Override
    public XMLEventReader createStorageXmlEventReader(Reader reader) throws XMLStreamException {
        StringBuilder storage = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            for (int n; (n = reader.read(buffer)) != -1; ) {
                storage.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
        String document = "<storage xmlns=\"" + XHTML_NS + "\" xmlns:ac=\"" + AC_NS + "\" xmlns:ri=\"" + RI_NS + "\">"
            + replaceEntities(storage.toString()) + "</storage>";

        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return factory.createXMLEventReader(new StringReader(document));
    }

    private static String replaceEntities(String storage) {
        StringBuilder result = new StringBuilder(storage.length());
        int pos = 0;
        while (pos < storage.length()) {
            int cdata = storage.indexOf("<![CDATA[", pos);
            int textEnd = cdata < 0 ? storage.length() : cdata;
            Matcher matcher = ENTITY.matcher(storage.substring(pos, textEnd));
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                String name = matcher.group(1);
                Integer code = ENTITIES.get(name);
                String replacement = name.matches("amp|lt|gt|quot|apos") ? "&" + name + ";"
                    : code != null ? "&#" + code + ";" : "&amp;" + name + ";";
                matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(text);
            result.append(text);
            if (cdata < 0) {
                break;
            }
            int cdataEnd = storage.indexOf("]]>", cdata);
            pos = cdataEnd < 0 ? storage.length() : cdataEnd + 3;
            result.append(storage, cdata, pos);
        }
        return result.toString();
    }
}
