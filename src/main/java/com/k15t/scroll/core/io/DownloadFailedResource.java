/*
 * Resource whose content is the 404.gif image looked up next to this class, and whose location is
 * that file name.
 */
package com.k15t.scroll.core.io;

import java.io.IOException;
import java.io.InputStream;

public class DownloadFailedResource implements Resource {

    private static final String FOUROFOUR = "404.gif";

    @Override
    public InputStream getContentAsStream() throws IOException {
        return getClass().getResourceAsStream(FOUROFOUR);
    }

    @Override
    public String getLocation() {
        return FOUROFOUR;
    }
}
