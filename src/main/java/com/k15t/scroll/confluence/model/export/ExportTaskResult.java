/*
 * Holds an export's outcome: the download name, the file holding the bytes, and a success flag.
 * The artifact constructor always marks success, while the three-argument constructor lets error
 * results pass false. Callers stream the file through getInputStream.
 */
package com.k15t.scroll.confluence.model.export;

import com.k15t.scroll.confluence.model.task.AsyncTaskResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.input.AutoCloseInputStream;

/**
 * Results of the export task.
 */
public class ExportTaskResult implements AsyncTaskResult {

    private final String filename;
    private final File inputFile;
    private final boolean exportSuccessful;

    public ExportTaskResult(ExportArtifact exportArtifact) {
        this.filename = exportArtifact.getDownloadFilename();
        this.inputFile = exportArtifact.getTempfile();
        this.exportSuccessful = true; // only get here on successfully exported
    }

    public ExportTaskResult(final String filename, final File inputFile, boolean exportSuccessful) {
        this.filename = filename;
        this.inputFile = inputFile;
        this.exportSuccessful = exportSuccessful;
    }


    public String getFilename() {
        return this.filename;
    }

    public InputStream getInputStream() {
        try {
            // Each call opens a new stream, and AutoCloseInputStream closes it once the end is
            // read; a missing file surfaces as a RuntimeException.
            return new AutoCloseInputStream(new BufferedInputStream(new FileInputStream(this.inputFile)));
        } catch (final FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public long getFileSize() {
        // Read from disk on each call; returns 0 when the file does not exist.
        return this.inputFile.length();
    }

    public boolean isExportSuccessful() {
        return exportSuccessful;
    }
}
