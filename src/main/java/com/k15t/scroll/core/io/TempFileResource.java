/*
 * Resource for a file inside a temporary directory; the File is rebuilt from the directory and
 * relative name on each access, so nothing is opened until content is requested.
 */
package com.k15t.scroll.core.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempFileResource implements Resource {

    private final String relativeName;
    private final File tmpDir;

    public TempFileResource(File tmpDir, String relativeName) {
        this.tmpDir = tmpDir;
        this.relativeName = relativeName;
    }

    @Override
    public InputStream getContentAsStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile()));
    }

    @Override
    public String getLocation() {
        // Gives the name relative to tmpDir, not a full path.
        return relativeName;
    }

    public File getFile() {
        return new File(tmpDir, relativeName);
    }
}
