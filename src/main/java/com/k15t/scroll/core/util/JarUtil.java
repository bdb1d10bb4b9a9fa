package com.k15t.scroll.core.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Packs a directory tree into a jar, with entry names relative to that directory.
 */
public class JarUtil {

    /**
     * Create a jar file from the given path. If a manifest is provided it will be written to the
     * archive.
     * 
     * @param manifest a manifest to add
     * @param output the output stream for the archive
     * @param directory the content for the archive
     * @param filter a filter to decide if a specific file should be added or not
     */
    public static void createJarFile(Manifest manifest, OutputStream output, File directory, FileFilter filter) throws IOException {

        JarArchiveOutputStream target = new JarArchiveOutputStream(output);
        // Marks names as UTF-8 and adds Unicode extra fields, so non-ASCII file names survive in
        // readers that use either.
        target.setUseLanguageEncodingFlag(true);
        target.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);

        // The manifest is written first, directory entry before file, which is where jar readers
        // look for it.
        if (manifest != null) {
            JarArchiveEntry manifestDirEntry = new JarArchiveEntry("META-INF/");
            target.putArchiveEntry(manifestDirEntry);
            target.closeArchiveEntry();

            JarArchiveEntry metaInfEntry = new JarArchiveEntry("META-INF/MANIFEST.MF");
            target.putArchiveEntry(metaInfEntry);
            // Manifest.write flushes its stream, which pushes the buffered bytes into the entry
            // before it is closed.
            manifest.write(new BufferedOutputStream(target));
            target.closeArchiveEntry();
        }

        List<File> fileList = new LinkedList<File>();
        createRecursiveFileList(fileList, directory, filter);

        // Uses absolute paths with forward slashes and a trailing slash. This lets removeStart
        // yield relative names, such as "sub/a.txt" for a file in directory/sub, also for a
        // symbolic link, which a canonical path would resolve to its target.
        String dirPath = directory.getAbsolutePath().replace("\\", "/") + "/";

        // Iterate over all the files
        for (File file : fileList) {

            String name = file.getAbsolutePath().replace("\\", "/");
            name = StringUtils.removeStart(name, dirPath);
            // A trailing slash is what marks a directory entry in the archive.
            if (file.isDirectory() && !StringUtils.endsWith(name, "/")) {
                name = name + "/";
            }

            JarArchiveEntry entry = new JarArchiveEntry(name);
            entry.setTime(file.lastModified());
            target.putArchiveEntry(entry);

            if (file.isFile()) {
                InputStream in = new FileInputStream(file);
                try {
                    IOUtils.copy(in, target);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            target.closeArchiveEntry();
        }

        // Closing the archive stream also closes the caller's output stream.
        target.close();
    }

    private static void createRecursiveFileList(List<File> list, File dir, FileFilter filter) {
        // listFiles returns null for a non-directory or on an I/O error, and such entries are
        // skipped rather than failing. The filter applies at every level, so a rejected directory
        // hides its whole subtree. Parents are added before their contents.
        File[] found = dir.listFiles(filter);
        if (found != null) {
            for (File file : found) {
                list.add(file);
                if (file.isDirectory()) {
                    createRecursiveFileList(list, file, filter);
                }
            }
        }
    }

}
