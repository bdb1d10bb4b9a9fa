/*
 * Value type that pairs a content type string with two file extensions, one for saving and one
 * used when exporting. The two-argument constructor sets both extensions to the same value. equals
 * and hashCode use all three fields, so two instances are equal only if content type, extension
 * and export extension all match.
 */
package com.k15t.scroll.core.exporter;

/**
 * Holds a content type and a file extension for this content type.
 */
public class MimeType {

  public static final MimeType ZIP = new MimeType("application/zip", "zip");

  public static final MimeType PDF = new MimeType("application/pdf", "pdf");

  public static final MimeType JAR = new MimeType("application/java-archive", "jar");

  public static final MimeType DOCX = new MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");

  /**
   * Saved with the dotx extension but exported with docx; DOTM below does the same with dotm and
   * docm.
   */
  public static final MimeType DOTX = new MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx", "docx");

  public static final MimeType DOCM = new MimeType("application/vnd.ms-word.document.macroEnabled.12", "docm");

  public static final MimeType DOTM = new MimeType("application/vnd.ms-word.template.macroEnabled.12", "dotm", "docm");

  public static final MimeType XML = new MimeType("application/xml", "xml");

  public static final MimeType ODT = new MimeType("application/vnd.oasis.opendocument.text", "odt");

  public static final MimeType EPUB = new MimeType("application/epub+zip", "epub");

  public static final MimeType DOC = new MimeType("application/msword", "doc");

  /**
   * DOC and DOT share a content type but differ in extension, so they are not equal.
   */
  public static final MimeType DOT = new MimeType("application/msword", "dot");

  public static final MimeType CHM = new MimeType("application/vnd.ms-htmlhelp", "chm");

  private String extension;

  private String exportExtension;

  private String mimeType;

  public MimeType(String mimeType, String extension) {
    // Delegates with the save extension repeated, so getExtension and getExportExtension return
    // the same value.
    this(mimeType, extension, extension);
  }

  public MimeType(String mimeType, String extension, String exportExtension) {
    this.mimeType = mimeType;
    this.extension = extension;
    this.exportExtension = exportExtension;
  }

  public String getContentType() {
    return mimeType;
  }

  public String getExtension() {
    return extension;
  }

  /**
   * Returns the extension that is used when exporting. The export process can use a different extension than the save method.
   */
  public String getExportExtension() {
    return exportExtension;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // MimeType.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MimeType mimeType1 = (MimeType) o;

    // Each field is compared null-safely: two nulls count as equal, and a null never equals a
    // non-null value.
    if (exportExtension != null ? !exportExtension.equals(mimeType1.exportExtension) : mimeType1.exportExtension != null) {
      return false;
    }
    if (extension != null ? !extension.equals(mimeType1.extension) : mimeType1.extension != null) {
      return false;
    }
    if (mimeType != null ? !mimeType.equals(mimeType1.mimeType) : mimeType1.mimeType != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Computes 31 * (31 * h(extension) + h(exportExtension)) + h(mimeType), using 0 for null, so
    // it covers exactly the fields that equals compares.
    int result = extension != null ? extension.hashCode() : 0;
    result = 31 * result + (exportExtension != null ? exportExtension.hashCode() : 0);
    result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
    return result;
  }

}
