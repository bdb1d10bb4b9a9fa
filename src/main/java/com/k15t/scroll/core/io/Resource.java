package com.k15t.scroll.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A resource which can be provided as input data for an export or a preprocessor.
 */
public interface Resource {

    /**
     * The implementations here open a new stream on each call.
     */
    public InputStream getContentAsStream() throws IOException;

    public String getLocation();
}
