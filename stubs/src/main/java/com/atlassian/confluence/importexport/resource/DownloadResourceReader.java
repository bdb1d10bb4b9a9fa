// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.importexport.resource.DownloadResourceReader.
package com.atlassian.confluence.importexport.resource;

import java.io.InputStream;

/** Reads the bytes of a download resource. */
public interface DownloadResourceReader {

    InputStream getStreamForReading();
}
