/*
 * Copies each linked attachment into the export work directory under an attachments folder and
 * gives the template the relative path as attachmentFilename. The path is normalized by the
 * context's naming strategy and gets a numeric suffix if a file already exists there. Results are
 * cached by attachment path, so repeated links reuse the first copy. On an IOException, a warning
 * goes to the thread's monitor and the log, and the computed name is still cached and returned.
 */
package com.k15t.scroll.text.renderer;

import com.k15t.scroll.core.builder.MonitorThreadLocal;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.link.AttachmentLink;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;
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

public class AttachmentLinkTextRenderer extends DefaultTextRenderer {

  private static final Logger logger = LoggerFactory.getLogger(AttachmentLinkTextRenderer.class);

  private static final String ATTACHMENT_FOLDER = "attachments";

  /**
   * Per-instance map from attachment path to the relative file name already written.
   */
  private Map<String, String> cache = new HashMap<String, String>();


  public AttachmentLinkTextRenderer(String scrollTemplateId, String templateLocation, TemplateRenderer templateRenderer) {
    super(scrollTemplateId, templateLocation, templateRenderer);
  }


  @Override
  protected void prepareStart(Map<String, Object> params, Element element, TextExportContext context) {
    // The element is cast directly, so this renderer must only receive AttachmentLink elements.
    params.put("attachmentFilename", exportAttachment((AttachmentLink) element, context));
  }


  private String exportAttachment(AttachmentLink link, TextExportContext context) {
    String attachmentPath = link.getAttachmentPath();

    if (cache.containsKey(attachmentPath)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Reusing already downloaded file from path: " + attachmentPath);
      }
      return cache.get(attachmentPath);
    }

    String relativeFilename = ATTACHMENT_FOLDER + File.separator + attachmentPath;
    // The whole relative path is normalized, including the folder name and separator.
    relativeFilename = context.getLinkNamingStrategy().normalizeFilename(relativeFilename);
    InputStream input = null;
    OutputStream output = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Downloading attachemnt with path: " + attachmentPath);
      }
      input = link.getAttachmentAsStream();

      int index = 0;
      String modifiedAttachmentFilename = relativeFilename;
      // The suffix is always built from the unsuffixed name, so numbers don't stack. Example: if
      // "attachments/a.pdf" exists, the next tries are "a0.pdf" and then "a1.pdf". A name without
      // a dot becomes "name0.".
      while (new File(context.getWorkDirectory(), modifiedAttachmentFilename).exists()) {
        modifiedAttachmentFilename =
                StringUtils.substringBeforeLast(relativeFilename, ".") + index++ + "." + StringUtils.substringAfterLast(relativeFilename, ".");
      }

      relativeFilename = modifiedAttachmentFilename;
      File file = new File(context.getWorkDirectory(), relativeFilename);
      output = FileUtils.openOutputStream(file);
      IOUtils.copy(input, output);

    } catch (IOException e) {
      MonitorThreadLocal.getMonitor().warn(getClass(),
              context.getCurrentPage().getPageId(),
              "exporter.error.download.error",
              link.getUriAsString());
      logger.warn("Could not download file: ", e);
    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(output);
    }

    // Cached even after a failed copy, so later links to the same path reuse the name without
    // retrying.
    cache.put(attachmentPath, relativeFilename);

    return relativeFilename;
  }


  private Object readResolve() {
    return this;
  }

}
