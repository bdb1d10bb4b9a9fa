/*
 * Resource backed by a byte array in memory, with a location given by the caller rather than taken
 * from any file.
 */
package com.k15t.scroll.core.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InMemoryResource implements Resource {

    private final byte[] inMemoryData;
    private final String location;

    public InMemoryResource(byte[] inMemoryData, String location) {
        this.inMemoryData = inMemoryData;
        this.location = location;
    }

    @Override
    public InputStream getContentAsStream() throws IOException {
        // Each call returns a new stream starting at the first byte, so the content can be read
        // more than once.
        return new ByteArrayInputStream(inMemoryData);
    }

    @Override
    public String getLocation() {
        return location;
    }
}
