// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.servlet.DownloadableResource.
package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

/** A resource that can be written out, such as a web resource of a plugin. */
public interface DownloadableResource {

    void streamResource(OutputStream out) throws IOException;
}
