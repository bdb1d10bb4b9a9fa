/*
 * Writes the files under a directory into a zip archive on the given stream. Files are chosen by
 * the file and directory filters, and entry names are their paths relative to that directory,
 * optionally under a prefix. Each file's bytes are copied into its own entry, and closing the
 * archive at the end also closes the stream passed in.
 */
package com.k15t.scroll.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;

public class ZipUtil {

    /**
     * Same as the five-argument form with no prefix, so entries sit at the archive root.
     */
    public static void createZipFile(OutputStream output, File dir, IOFileFilter fileFilter, IOFileFilter dirFilter) throws IOException {
        createZipFile(output, dir, fileFilter, dirFilter, null);
    }

    public static void createZipFile(OutputStream output, File dir, IOFileFilter fileFilter, IOFileFilter dirFilter, String pathPrefix) throws IOException {
        Collection<File> filesToInclude = FileUtils.listFiles(dir, fileFilter, dirFilter);

        final ZipArchiveOutputStream zos = new ZipArchiveOutputStream(output);
        // Marks entry names with the language encoding flag so readers decode them in the stream's
        // encoding.
        zos.setUseLanguageEncodingFlag(true);

        for (final File file : filesToInclude) {
            if (file != null && file.exists()) {
                // Gives the path relative to dir, with the leading separator dropped. For example,
                // /a/b/c.txt under /a/b becomes c.txt. Absolute paths keep a symbolic link under dir,
                // where a canonical path would resolve it to its target.
                String path = StringUtils.removeStart(file.getAbsolutePath(), dir.getAbsolutePath()).substring(1);
                // Trims one leading and one trailing slash from the prefix before joining. For
                // example, "/docs/" becomes "docs", so c.txt is stored as docs/c.txt. A null or
                // blank prefix is skipped.
                if (StringUtils.isNotBlank(pathPrefix)) {
                    path = StringUtils.removeStart(StringUtils.removeEnd(pathPrefix, "/"), "/") + "/" + path;
                }
                // switch to forward slashes
                path = StringUtils.replace(path, "\\", "/");

                final ZipArchiveEntry entry = new ZipArchiveEntry(path);

                // The policy is set on the stream before each entry is written, so every entry
                // also gets Unicode extra fields for its name.
                zos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
                entry.setSize(file.length());

                // Only regular files get an entry, and closeArchiveEntry runs in finally so a
                // failed copy still closes the entry.
                if (file.isFile()) {
                    FileInputStream input = null;
                    try {
                        zos.putArchiveEntry(entry);
                        input = new FileInputStream(file);
                        IOUtils.copy(input, zos);
                    } finally {
                        IOUtils.closeQuietly(input);
                        zos.closeArchiveEntry();
                    }
                }
                zos.flush();
            }
        }
        // Finishes the archive and closes the caller's output stream.
        zos.close();
    }
}
