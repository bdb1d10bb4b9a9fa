// Stand-in for the host's (Confluence's) API: the provider of StAX output factories.
package com.atlassian.confluence.content.render.xhtml;

/**
 * Provides the output factories of the host.
 */
public interface XmlOutputFactoryProvider {

    /**
     * @return a factory whose writers write XML fragments: no document start and no single root element
     */
    XmlOutputFactory getXmlFragmentOutputFactory();
}
