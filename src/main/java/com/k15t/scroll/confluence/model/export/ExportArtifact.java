/*
 * Immutable pairing of a download file name with a File. The constructor sets both once and they
 * are only read afterwards; toString prints both.
 */
package com.k15t.scroll.confluence.model.export;

import java.io.File;

public class ExportArtifact {

    private final String downloadFilename;

    private final File tempfile;

    public ExportArtifact(String downloadFilename, File tempfile) {
        this.downloadFilename = downloadFilename;
        this.tempfile = tempfile;
    }

    @Override
    public String toString() {
        return "ExportArtifact [downloadFilename=" + this.downloadFilename + ", tempfile=" + this.tempfile + "]";
    }

    public String getDownloadFilename() {
        return this.downloadFilename;
    }

    public File getTempfile() {
        return this.tempfile;
    }

}
