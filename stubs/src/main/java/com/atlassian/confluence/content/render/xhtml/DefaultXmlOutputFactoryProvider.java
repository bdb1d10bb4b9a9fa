// Stand-in for the host's (Confluence's) API: the provider of StAX output factories.
package com.atlassian.confluence.content.render.xhtml;

import javax.xml.stream.XMLOutputFactory;

/**
 * Provides a fragment output factory backed by the JDK's StAX writers (namespace repairing off, so storage-format
 * prefixes are written as they are and no declarations are added).
 */
public class DefaultXmlOutputFactoryProvider implements XmlOutputFactoryProvider {

    @Override
    public XmlOutputFactory getXmlFragmentOutputFactory() {
        return writer -> XMLOutputFactory.newInstance().createXMLEventWriter(writer);
    }
}
