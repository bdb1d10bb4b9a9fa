/*
 * Writes the body of an upload request into a new temp file and returns that file's name.
 * Multipart POSTs are parsed with Commons FileUpload and must hold exactly one part. Other
 * requests are read as a raw stream named by the qqfile parameter. In both cases the copy is
 * capped at the declared content length, and a partly written file is deleted when the copy fails.
 */
package com.k15t.scroll.text.web.rest.resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUploadUtil {

    public static String uploadToTempFolder(File tempDir, HttpServletRequest request) throws IOException {
        InputStream in = null;
        String filename;
        FileItem item = null;

        if (isMultipartContent(request)) {
            item = getItemFromMultipartUpload(request);
            filename = item.getName();
            // Keeps only the text after the last slash, so fonts/a.ttf becomes a.ttf.
            if (filename != null && filename.contains("/")) {
                filename = StringUtils.substringAfterLast(item.getName(), "/");
            }
            in = item.getInputStream();
        } else {
            filename = request.getParameter("qqfile");
            in = request.getInputStream();
        }

        if (in == null) throw new IOException("Could not retrieve file.");
        if (filename == null) throw new IOException("Could not detect filname.");

        // The suffix is a dot plus the text after the last dot of the name: Open.Sans.ttf gives
        // .ttf, and a name without a dot gives a bare dot. createTempFile inserts a unique part
        // after the prefix.
        File tmpFile = File.createTempFile("scroll_file_upload_", "." +
                StringUtils.substringAfterLast(filename, "."), tempDir);
        FileOutputStream out = null;

        boolean stored = false;
        try {
            out = new FileOutputStream(tmpFile);
            copyWithLimit(in, out, getDeclaredLength(request));
            stored = true;
        } finally {
            IOUtils.closeQuietly(out);
            // For multipart uploads, closes the part's stream and deletes the part so any disk
            // copy kept by the item factory is removed. The raw request stream is not closed here.
            if (item != null) {
                IOUtils.closeQuietly(in);
                item.delete();
            }
            // Removes the file when the copy threw, so no partial upload is left; the exception
            // still reaches the caller.
            if (!stored) {
                tmpFile.delete();
            }
        }

        Logger logger = LoggerFactory.getLogger(FileUploadUtil.class);
        logger.debug("Stored uploaded file with name '{}' at location '{}'", filename, tmpFile.getAbsolutePath());
        return tmpFile.getName();
    }

    private static FileItem getItemFromMultipartUpload(HttpServletRequest request) throws IOException {
        int maxFileSize = 1024 * 1024;
        final DiskFileItemFactory factory = new DiskFileItemFactory();
        // Parts up to 1 MiB (1048576 bytes) are kept in memory by the factory, and larger ones are
        // buffered on disk.
        factory.setSizeThreshold(maxFileSize);
        final ServletFileUpload upload = new ServletFileUpload(factory);
        long declaredLength = getDeclaredLength(request);
        // When the header is missing or unreadable the length is -1, and no total size cap is set
        // for parsing.
        if (declaredLength >= 0) {
            upload.setSizeMax(declaredLength);
        }
        try {
            final List<FileItem> items = upload.parseRequest(request);
            if (items.size() != 1) {
                throw new IOException("Number of uploaded parts is not equals 1.");
            }
            return items.get(0);
        } catch (FileUploadException e) {
            // Wraps the parser's failure, including an exceeded size cap, as an IOException with
            // the original as its cause.
            IOException ex = new IOException("Error parsing file upload request.");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Returns -1 for a missing or non-numeric header; surrounding spaces are trimmed, so " 1234 "
     * gives 1234.
     */
    private static long getDeclaredLength(HttpServletRequest request) {
        String length = request.getHeader("content-length");
        if (length == null) {
            return -1;
        }
        try {
            return Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Counts each chunk before writing it, so up to exactly limit bytes pass. With a limit of
     * 10000, reads of 8192 and 1808 reach 10000 and succeed, while one more byte makes 10001 and
     * throws without writing that chunk. A negative limit copies everything.
     */
    private static void copyWithLimit(InputStream in, OutputStream out, long limit) throws IOException {
        if (limit < 0) {
            IOUtils.copy(in, out);
            return;
        }
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException("Uploaded file exceeds the declared content length.");
            }
            out.write(buffer, 0, read);
        }
    }

    private static boolean isMultipartContent(HttpServletRequest request) {

        // The method check ignores case, and so does the multipart/ prefix test on the content
        // type.
        if (!"post".equals(request.getMethod().toLowerCase())) {
            return false;
        }
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }
        if (contentType.toLowerCase().startsWith("multipart/")) {
            return true;
        }
        return false;
    }

}
