/*
 * Adds a temp file name prefix and a MIME lookup to the shared file utilities.
 */
package com.k15t.scroll.core.util;

import java.io.File;

public class FileUtil extends com.k15t.java.file.FileUtil {

    public static final String TEMP_FILE_PREFIX = "scroll_";

    /**
     * The file is never inspected; every call returns the generic binary type.
     */
    public static String getMimeTypeForFile(File file) {

        // Always the default "binary" mime type
        return "application/octet-stream";
    }


}
