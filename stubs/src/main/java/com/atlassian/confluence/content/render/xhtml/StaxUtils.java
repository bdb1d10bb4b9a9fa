// Stand-in for the host's (Confluence's) API: StAX helpers.
package com.atlassian.confluence.content.render.xhtml;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Closes StAX readers and writers without failing.
 */
public final class StaxUtils {

    private StaxUtils() {
    }

    public static void closeQuietly(XMLEventReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException e) {
                // closing quietly
            }
        }
    }

    public static void closeQuietly(XMLEventWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (XMLStreamException e) {
                // closing quietly
            }
        }
    }
}
