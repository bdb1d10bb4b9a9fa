/*
 * REST endpoints under /font that list font families, register an uploaded font file as a new
 * face, and delete a face by family, style and weight. Each endpoint runs its work in a
 * TransactionTemplate callback, nested inside WrappedRuntimeExceptionTemplate, and reads or
 * changes fonts through FontManager, with FontFactory converting between model and JAXB types.
 * Saving takes a file name relative to the Confluence temp directory and stores that file as an
 * attachment on the global description content. It then builds the FontFace from that attachment
 * and registers it, and the temp file is deleted on every path once it has passed the directory
 * check.
 */
package com.k15t.scroll.text.web.rest.resource;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.confluence.io.AttachmentResource;
import com.k15t.scroll.confluence.util.AttachmentHelper;
import com.k15t.scroll.confluence.util.ConfluenceUtil;
import com.k15t.scroll.confluence.util.KeyGenerator;
import com.k15t.scroll.confluence.web.rest.RestResponseFactory;
import com.k15t.scroll.confluence.web.rest.WrappedRuntimeExceptionCallback;
import com.k15t.scroll.confluence.web.rest.WrappedRuntimeExceptionTemplate;
import com.k15t.scroll.core.util.FileUtil;
import com.k15t.scroll.text.model.template.FontFace;
import com.k15t.scroll.text.model.template.FontFamily;
import com.k15t.scroll.text.services.font.FontFactory;
import com.k15t.scroll.text.services.font.FontManager;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFace;
import com.k15t.scroll.text.web.rest.jaxb.template.JaxbFontFamily;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@javax.ws.rs.Path("/font")
public class FontResource {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private FontManager fontManager;

  @Autowired
  private ApplicationProperties applicationProperties;

  @Autowired
  private SettingsManager settingsManager;

  @Autowired
  private TransactionTemplate transactionTemplate;

  @Autowired
  private AttachmentHelper attachmentHelper;

  @Autowired
  private RestResponseFactory responseFactory;

  @Autowired
  private FontFactory fontFactory;


  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response getFontFamilyList() {
    return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
      @Override
      public Response doAndCatch() {
        return transactionTemplate.execute(new TransactionCallback<Response>() {
          @Override
          public Response doInTransaction() {
            if (logger.isDebugEnabled()) {
              logger.debug("Retrieving font families request.");
            }

            // Families are converted one by one in the order FontManager returns them, so an empty
            // manager list yields an empty JSON array rather than an error.
            List<JaxbFontFamily> jaxbFontFamilies = new ArrayList<JaxbFontFamily>();
            for (FontFamily fontFamily : fontManager.getFontFamilyList()) {
              jaxbFontFamilies.add(fontFactory.createJaxbFontFamily(fontFamily));
            }

            if (logger.isDebugEnabled()) {
              logger.debug("Returning font families: " + jaxbFontFamilies);
            }

            return responseFactory.ok(jaxbFontFamilies).build();
          }
        });
      }
    });
  }


  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response saveFontFace(final JaxbFontFace jaxbFontFace) {
    return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
      @Override
      public Response doAndCatch() {
        return transactionTemplate.execute(new TransactionCallback<Response>() {
          @Override
          public Response doInTransaction() {
            if (logger.isDebugEnabled()) {
              logger.debug("Saving font face.");
            }

            // The global description is the content entity that owns every stored font attachment,
            // so fonts are kept globally and not tied to any page or space.
            ContentEntityObject ceo = settingsManager.getGlobalDescription();
            File tmpFile = null;
            Attachment fontAttachment = null;

            try {
              // The file name comes from the client, so it may hold path segments that point
              // outside the temp directory.
              File candidate = new File(ConfluenceUtil.getConfluenceTempDir(applicationProperties), jaxbFontFace.getFontFileUrl());

              // only accept files inside the temp directory, since the file gets deleted afterwards
              Path tempDirPath = new File(ConfluenceUtil.getConfluenceTempDir(applicationProperties), ".").getCanonicalFile().toPath();
              // Canonical paths resolve ".." segments and symbolic links, so startsWith compares
              // real locations; for example "../../x.ttf" resolves above the temp directory and is
              // rejected.
              Path candidatePath = candidate.getCanonicalFile().toPath();
              // The equality check rejects a name such as "." that resolves to the temp directory
              // itself, which the finally block would otherwise delete.
              if (!candidatePath.startsWith(tempDirPath) || candidatePath.equals(tempDirPath)) {
                logger.warn("Could not find font file: " + candidate);
                // tmpFile is still null on this path, so the finally block deletes nothing.
                return responseFactory.internalServerError("Could not find font file.");
              }
              // tmpFile is assigned only after the check passes, so the finally block can only
              // delete files inside the temp directory.
              tmpFile = candidate;

              // A missing or unreadable file gets the same error as a rejected path, but it is
              // still deleted in the finally block.
              if (tmpFile.canRead()) {
                String attachmentFileName = createAttachmentName(jaxbFontFace);
                fontAttachment = attachmentHelper.storeAsAttachment(ceo, attachmentFileName, createCommentText(jaxbFontFace), new FileInputStream(tmpFile), tmpFile.length(), FileUtil.getMimeTypeForFile(tmpFile));
                if (fontAttachment != null) {
                  // The face is built from the stored attachment rather than the temp file,
                  // because the temp file is deleted once this method returns.
                  AttachmentResource resource = new AttachmentResource(fontAttachment);
                  FontFace fontFace = fontFactory.createFontFace(jaxbFontFace, resource);
                  fontManager.addFontFace(fontFace, resource);
                  return responseFactory.ok().build();

                } else {
                  // attachment could not be stored
                  logger.warn("Could not store attachment for temp file: " + tmpFile);
                  return responseFactory.internalServerError("Could not store font file.");
                }

              } else {
                logger.warn("Could not find font file: " + tmpFile);
                return responseFactory.internalServerError("Could not find font file.");
              }

            } catch (FileNotFoundException fileNotFound) {
              logger.warn("Could not find font file: " + tmpFile, fileNotFound);
              return responseFactory.internalServerError("Could not find font file.");

            } catch (IOException e) {
              logger.warn("Could not find font file: " + tmpFile, e);
              return responseFactory.internalServerError("Could not find font file.");

            } finally {
              // This runs on success as well, so a font is kept only as the attachment stored
              // above.
              FileUtils.deleteQuietly(tmpFile);
            }
          }
        });
      }
    });
  }


  /**
   * Deletes the font face.
   */
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteFontFace(@QueryParam("fontFamily") final String fontFamily, @QueryParam("fontStyle") final String fontStyle, @QueryParam("fontWeight") final String fontWeight) {
    return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
      @Override
      public Response doAndCatch() {
        return transactionTemplate.execute(new TransactionCallback<Response>() {
          @Override
          public Response doInTransaction() {
            if (logger.isDebugEnabled()) {
              logger.debug("Deleting font face for params " + fontFamily + ", " + fontStyle + ", " + fontWeight);
            }

            // The call's outcome is not checked, so the response is OK unless an exception
            // propagates out to the wrapping template.
            fontManager.deleteFontFace(fontFamily, fontStyle, fontWeight);

            return responseFactory.ok().build();
          }
        });
      }
    });
  }


  /**
   * The comment records family, style and weight on the attachment, so a stored font file can be
   * matched to its face by reading the attachment alone.
   */
  private String createCommentText(final JaxbFontFace jaxbFontFace) {
    return "Created by Scroll Exporters -- DO NOT REMOVE (" + jaxbFontFace.getFontFamilyName() + ", " + jaxbFontFace.getFontStyle() + "," + jaxbFontFace.getFontWeight() + ")";
  }


  private String createAttachmentName(final JaxbFontFace jaxbFontFace) {
    // The name is the prefix, a generated key and the extension after the last dot of the supplied
    // file name. For example "upload/abc.ttf" becomes "scrllfnt_<key>.ttf", and a name with no dot
    // gives a name ending in a bare dot.
    return "scrllfnt_" + KeyGenerator.generateKey() + "." + StringUtils.substringAfterLast(jaxbFontFace.getFontFileUrl(), ".");
  }

}
