/*
 * Turns an exported source into a file name or a link. A configurable schema picks the base text
 * from the title, id, page key or permalink, normalization rewrites whitespace, illegal
 * characters, '#' and optionally non-ASCII characters, and then the extension is appended. The
 * base is shortened in steps of five characters until the result fits the length limit. That limit
 * is counted in characters on Windows and in UTF-8 bytes elsewhere. Links add the prefix,
 * XML-escape the name and may append an anchor. The three handling modes are plain strings set
 * through setters; an unknown value makes the matching step throw IllegalStateException, and
 * subclasses may override those steps.
 */
package com.k15t.scroll.text.naming.impl;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.exporter.LinkNamingStrategy;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.core.util.FileUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

public class DefaultLinkNamingStrategy implements LinkNamingStrategy {

  public static final int MAX_FILENAME_LENGTH = 200;

  private String fileNameSchema = "PageTitle";
  private String whitespaceHandling = "Underscore";
  private String extendedCharHandling = "Ignore";
  private String prefix = "";
  private String extension = "html";
  /**
   * Limit for the whole name including the dot and extension; the prefix is not counted.
   */
  private int maxFileNameLength = MAX_FILENAME_LENGTH;


  @Override
  public String generateFilenameForSource(Source source) {
    return prefix + generateFileNameForExportScopeLink(source);
  }

  @Override
  public String generateLinkString(Source source) {
    return generateLinkString(source, null);
  }

  @Override
  public String generateLinkString(Source source, String anchor) {
    // Only the prefix and file name are XML-escaped; the anchor is appended unchanged after '#'.
    String link = StringEscapeUtils.escapeXml(prefix + generateFileNameForExportScopeLink(source));
    if (anchor != null) {
      link += "#" + anchor;
    }

    return link;
  }

  protected String generateFileNameForExportScopeLink(Source source) {
    Validate.notNull(source);

    // Slashes in the display title become underscores before any schema uses it; ids, page keys
    // and permalinks are not changed here.
    String pageTitle = StringUtils.replaceChars(source.getDisplayTitle(), '/', '_');
    String pageKey = source.getProperties().get("pageKey");
    String permaLink = source.getProperties().get("permaLink");
    String base = applyFileNameSchema(pageTitle, source.getId(), pageKey, permaLink);

    String filename;
    int cutOff = 0;
    // Each pass normalizes a shorter slice of the raw base, so the check sees the final length.
    // Example: a 210-character base with extension "html" gives 215, 210 and 205, then 200 after
    // 15 characters are cut, which is accepted.
    do {
      filename = StringUtils.substring(base, 0, StringUtils.length(base) - cutOff);
      filename = normalizeFilename(filename) + "." + getExtension();
      cutOff += 5;
    } while (isFilenameTooLong(filename));

    return filename;
  }


  /**
   * Maps the schema name to the base text. The PageKey schemas fall back to title or id when the
   * key is blank; PermaLink returns the property as stored.
   */
  protected String applyFileNameSchema(String pageTitle, String pageId, String pageKey, String permaLink) {

    if ("PageId".equals(fileNameSchema)) {
      return pageId;

    } else if ("PageIdAndPageTitle".equals(fileNameSchema)) {
      return pageId + " " + pageTitle;

    } else if ("PageTitleAndPageId".equals(fileNameSchema)) {
      return pageTitle + " " + pageId;

    } else if ("PageTitle".equals(fileNameSchema)) {
      return pageTitle;

    } else if ("PageKeyOrPageTitle".equals(fileNameSchema)) {
      return StringUtils.isNotBlank(pageKey) ? pageKey : pageTitle;

    } else if ("PageKeyOrPageId".equals(fileNameSchema)) {
      return StringUtils.isNotBlank(pageKey) ? pageKey : pageId;

    } else if ("PermaLink".equals(fileNameSchema)) {
      return permaLink;

    } else {
      // a CUSTOM fileNameSchema may override this method for its own needs
      throw new IllegalStateException("Unkown fileNameSchema: " + fileNameSchema);
    }
  }


  /**
   * Steps run in a fixed order: whitespace, illegal characters, '#', then extended characters. The
   * renderers also call this on attachment paths and single image path segments.
   */
  @Override
  public String normalizeFilename(String filename) {
    filename = applyWhiteSpaceHandling(filename);
    filename = FileUtil.replaceIllegalCharacters(filename);
    filename = filename.replaceAll("#", "_");
    filename = applyExtendedCharHandling(filename);

    return filename;
  }


  protected String applyWhiteSpaceHandling(String filename) {

    if ("Blank".equals(whitespaceHandling)) {
      return filename;

    } else if ("Hyphen".equals(whitespaceHandling)) {
      return StringUtils.replace(filename, " ", "-");

    } else if ("Underscore".equals(whitespaceHandling)) {
      return StringUtils.replace(filename, " ", "_");

    } else if ("Remove".equals(whitespaceHandling)) {
      return StringUtils.remove(filename, ' ');

    } else {
      // a CUSTOM whitespaceHandling may override this method for its own needs
      throw new IllegalStateException("Unkown whitespaceHandling: " + whitespaceHandling);
    }
  }


  protected String applyExtendedCharHandling(String filename) {

    if ("Ignore".equals(extendedCharHandling)) {
      return filename;

    } else if ("Replace".equals(extendedCharHandling)) {
      return EncodingUtil.convertNonAscii(filename);

    } else {
      // a CUSTOM extendedCharHandling may override this method for its own needs
      throw new IllegalStateException("Unkown extendedCharHandling: " + extendedCharHandling);
    }
  }


  /**
   * Counting differs by platform: "é" counts 1 toward the limit on Windows and 2 elsewhere, since
   * UTF-8 encodes it in two bytes.
   */
  protected boolean isFilenameTooLong(String filename) {

    if (SystemUtils.IS_OS_WINDOWS) {
      return filename.length() > maxFileNameLength;
    } else {
      try {
        return filename.getBytes("UTF-8").length > maxFileNameLength;
      } catch (UnsupportedEncodingException e) {
        // The Java platform requires UTF-8 support, so this branch is not expected to run.
        throw new RuntimeException(e);
      }
    }
  }


  public int getMaxFileNameLength() {
    return maxFileNameLength;
  }

  public void setMaxFileNameLength(int maxFileNameLength) {
    this.maxFileNameLength = maxFileNameLength;
  }

  public String getExtendedCharHandling() {
    return extendedCharHandling;
  }

  public void setExtendedCharHandling(String extendedCharHandling) {
    this.extendedCharHandling = extendedCharHandling;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getFileNameSchema() {
    return fileNameSchema;
  }

  public void setFileNameSchema(String fileNameSchema) {
    this.fileNameSchema = fileNameSchema;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getWhitespaceHandling() {
    return whitespaceHandling;
  }

  public void setWhitespaceHandling(String whitespaceHandling) {
    this.whitespaceHandling = whitespaceHandling;
  }
}
