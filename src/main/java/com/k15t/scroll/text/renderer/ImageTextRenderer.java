/*
 * Copies each image's data into the work directory under images and gives the template a
 * URL-escaped relative link as imageFilename. The target name comes from the src: the query is
 * dropped and the rest URL-decoded. A leading slash is removed, or an absolute URL goes under
 * external_images by host and path. Each segment is normalized by the naming strategy, and a
 * numeric suffix is added if the file exists. Links are cached by src. A blank src or a failed
 * download copies a bundled error image from the classpath and links to it instead.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ImageElement;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.text.exporter.TextExportContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageTextRenderer extends DefaultTextRenderer {

  private static final Logger logger = LoggerFactory.getLogger(ImageTextRenderer.class);

  private static final String IMAGES_FOLDER = "images";
  private static final String DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH = IMAGES_FOLDER + "/download_error.png";

  /**
   * Used only as the link after a failed download; the error image file itself is always written
   * to the default path.
   */
  private String downloadErrorImagePath = DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH;
  private Map<String, String> cache = new HashMap<String, String>();


  public ImageTextRenderer(String scrollTemplateId, String templateLocation, TemplateRenderer templateRenderer) {
    super(scrollTemplateId, templateLocation, templateRenderer);
  }


  @Override
  protected void prepareStart(Map<String, Object> params, Element element, TextExportContext context) {
    // The element is cast directly, so this renderer must only receive ImageElement instances.
    ImageElement image = (ImageElement) element;
    params.put("imageFilename", exportImage(image, context));
  }


  protected String exportImage(ImageElement image, TextExportContext context) {

    // The cache check runs before the blank check, and the blank case below returns without
    // caching.
    if (cache.containsKey(image.getSrc())) {
      if (logger.isDebugEnabled()) {
        logger.debug("Reusing already downloaded image from source: " + image.getSrc());
      }
      return cache.get(image.getSrc());
    }

    if (StringUtils.isBlank(image.getSrc())) {
      context.getMonitor().warn(getClass(),
              context.getCurrentPage().getPageId(),
              "exporter.error.download.error",
              "Empty image filename");

      // Returns the default error path as is, without link conversion or caching.
      return copyDownloadFailedImage(context);
    }

    String imageFilename = getSaneImageFilename(image, context);

    InputStream input = null;
    OutputStream output = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Downloading image from source: " + image.getSrc());
      }

      long before = System.currentTimeMillis();
      input = image.getInputStream();

      File imageFile = new File(context.getWorkDirectory(), imageFilename);

      // Commons IO creates any missing parent directories of the target file here.
      output = FileUtils.openOutputStream(imageFile);
      IOUtils.copy(input, output);

      logger.debug("Image download complete after {} ms.", System.currentTimeMillis() - before);

    } catch (IOException e) {
      logger.warn("Could not download file: ", e);
      context.getMonitor().warn(getClass(),
              context.getCurrentPage().getPageId(),
              "exporter.error.download.error",
              image.getSrc());
      copyDownloadFailedImage(context);
      // After a failure, the link points to the configurable path, while the copy above always
      // goes to the default path.
      imageFilename = downloadErrorImagePath;

    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(output);
    }

    String relativeLink = convertFilenameToLink(imageFilename);
    cache.put(image.getSrc(), relativeLink);
    return relativeLink;
  }


  protected String getSaneImageFilename(ImageElement image, TextExportContext context) {
    String src = StringUtils.substringBefore(image.getSrc(), "?");

    // Checked before decoding, so an encoded "://" does not count as absolute.
    boolean isAbsoluteLink = src.contains("://");

    src = EncodingUtil.urlDecodeUtf8(src);

    // Removing the slash keeps the images prefix from producing an empty segment.
    if (src.startsWith("/")) {
      src = src.substring(1);
    } else if (isAbsoluteLink) {
      src = "external_images/" + StringUtils.substringAfter(src, "://");
    }

    String relativeImageFilename = createRelativeFilename(src, context);
    return getUniqueFilename(relativeImageFilename, context);
  }


  protected String createRelativeFilename(String filename, TextExportContext context) {
    filename = IMAGES_FOLDER + "/" + filename;

    // Normalizes segment by segment so separators are not rewritten, then joins them with the
    // platform separator.
    String[] segments = filename.split("/");
    for (int i = 0; i < segments.length; i++) {
      segments[i] = context.getLinkNamingStrategy().normalizeFilename(segments[i]);
    }

    return StringUtils.join(segments, File.separatorChar);
  }


  protected String getUniqueFilename(String filename, TextExportContext context) {
    String uniqueImageFilename = filename;

    int index = 0;
    String name = StringUtils.substringBeforeLast(filename, ".");
    String extension = StringUtils.substringAfterLast(filename, ".");

    // Example: if "images/a.png" exists, the next tries are "images/a0.png" and then
    // "images/a1.png".
    while (new File(context.getWorkDirectory(), uniqueImageFilename).exists()) {
      uniqueImageFilename = name + index++ + "." + extension;
    }

    return uniqueImageFilename;
  }


  protected String convertFilenameToLink(String filename) {
    String path = StringUtils.replaceChars(filename, '\\', '/');
    // Backslashes from platform joins become slashes; null becomes empty, and outer slashes are
    // stripped before splitting.
    String[] segments = StringUtils.strip(StringUtils.defaultString(path), "/").split("/");
    for (int i = 0; i < segments.length; i++) {
      // Each segment is escaped separately, so the joining slashes stay literal.
      segments[i] = EncodingUtil.getSafeUrlPathSegmentEscaper().escape(segments[i]);
    }
    path = StringUtils.join(segments, "/");

    return path;
  }


  protected String copyDownloadFailedImage(TextExportContext context) {
    File imageFile = new File(context.getWorkDirectory(), DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH);

    OutputStream output = null;
    InputStream input = null;

    try {
      // The error image is read from the classpath under the same relative path it is written to.
      input = getClass().getClassLoader().getResourceAsStream(DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH);
      output = FileUtils.openOutputStream(imageFile);
      IOUtils.copy(input, output);
    } catch (IOException e) {
      logger.warn("Could not download file: ", e);
      context.getMonitor().warn(getClass(),
              context.getCurrentPage().getPageId(),
              "exporter.error.download.error",
              "Download error image: " + DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH);
    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(output);
    }

    // Returns the default path whether or not the copy succeeded.
    return DEFAULT_DOWNLOAD_ERROR_IMAGE_PATH;
  }


  public String getDownloadErrorImagePath() {
    return downloadErrorImagePath;
  }

  public void setDownloadErrorImagePath(String downloadErrorImagePath) {
    this.downloadErrorImagePath = downloadErrorImagePath;
  }

  private Object readResolve() {
    return this;
  }
}
