// Stand-in for the host's (Confluence's) API: the factory of StAX writers.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Creates event writers.
 */
public interface XmlOutputFactory {

    XMLEventWriter createXMLEventWriter(Writer writer) throws XMLStreamException;
}
