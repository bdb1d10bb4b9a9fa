// Stand-in for the host's (Confluence's) API: the factory of StAX readers over storage format.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Reader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * Creates event readers over storage-format fragments.
 */
public interface XmlEventReaderFactory {

    XMLEventReader createStorageXmlEventReader(Reader reader) throws XMLStreamException;
}
