package com.k15t.java.file;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	private static final String ILLEGAL_CHAR_PATTERN = "[\\n\\r\\t\\00\\f\u00b4`?*\":\\\\/<>|]";
	private static final String ILLEGAL_CHAR_REPLACEMENT = "_";

	/**
	 * Reserves a unique name with createTempFile, then replaces that file with a directory of the
	 * same name. If either step fails, it throws IOException.
	 */
	public static File createTempDirectory(String prefix, File parentDirectory) throws IOException
	{
        File temp = File.createTempFile(prefix, Long.toString(System.nanoTime()), parentDirectory);
        if (!(temp.delete())) {
        	throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!(temp.mkdir())) {
        	throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
	}

	/**
	 * Each matched character becomes one underscore. A null input returns null.
	 */
	public static String replaceIllegalCharacters(String filename) {
		if(filename != null) {
			return filename.replaceAll(ILLEGAL_CHAR_PATTERN, ILLEGAL_CHAR_REPLACEMENT);
		}
		return null;
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

}
