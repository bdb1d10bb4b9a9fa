/*
 * Accepts an uploaded file over REST at /fileupload and rejects it when the declared request
 * length is missing or above the global attachment limit. Otherwise FileUploadUtil stores the file
 * in Confluence's temp directory. The stored file is wrapped in a TempFileResource, turned into a
 * resource object by TextTemplateFactory and returned as JSON text. All work runs inside
 * WrappedRuntimeExceptionTemplate, and IO failures become a generic bad-request response.
 */
package com.k15t.scroll.text.web.rest.resource;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.k15t.scroll.confluence.util.ConfluenceUtil;
import com.k15t.scroll.confluence.web.rest.RestResponseFactory;
import com.k15t.scroll.confluence.web.rest.WrappedRuntimeExceptionCallback;
import com.k15t.scroll.confluence.web.rest.WrappedRuntimeExceptionTemplate;
import com.k15t.scroll.core.io.TempFileResource;
import com.k15t.scroll.text.services.domain.TextTemplateFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rest Resource for File Uploading.
 */
@Path("/fileupload")
public class FileUploadResource {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private TextTemplateFactory textTemplateFactory;

    @Autowired
    private RestResponseFactory responseFactory;


    /**
     * Method that handles a file upload from Confluence users.
     *
     * @param request the {@link HttpServletRequest} of the uploading user.
     * @return the resource created for the uploaded temp file as json.
     */
    @POST
    @Consumes({MediaType.APPLICATION_OCTET_STREAM, MediaType.MULTIPART_FORM_DATA})
    @Produces(MediaType.APPLICATION_JSON)
    public Response uploadFile(@Context final HttpServletRequest request) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Starting font file upload.");
                }

                // The content-length header covers the whole request body, so for multipart
                // uploads the limit is checked against the file plus its form framing. A request
                // without the header goes to the size-exceeded branch.
                String length = request.getHeader("content-length");
                long maxSize = settingsManager.getGlobalSettings().getAttachmentMaxSize();

                if (length != null && Long.valueOf(length) <= maxSize) {
                    final File tempDir = ConfluenceUtil.getConfluenceTempDir(applicationProperties);

                    try {
                        // Only the generated file name comes back, so the same tempDir must be
                        // passed to TempFileResource to locate the file again.
                        String name = FileUploadUtil.uploadToTempFolder(tempDir, request);

                        ObjectMapper objectMapper = new ObjectMapper();
                        TempFileResource tmpFile = new TempFileResource(tempDir, name);

                        String out = objectMapper.writeValueAsString(textTemplateFactory.createJaxbResource(tmpFile));
                        // The JSON string is sent with a text/plain content type, set explicitly
                        // on the response.
                        return responseFactory.ok(out).type("text/plain").build();
                    } catch (IOException e) {
                        logger.warn("Error storing uploaded file.", e);
                        return responseFactory.badRequest("rest.common.unexpected.error");
                    }

                } else {
                    // Reports the limit in megabytes rounded to two decimals. For example, a limit
                    // of 5000000 bytes gives 4.768 MiB; times 100 that is 476.8, which rounds to
                    // 477, and divided by 100 gives 4.77.
                    return responseFactory.badRequest("rest.fileupload.attachment.size.exceeded",
                            Math.round(((maxSize / 1024.0 / 1024.0) * 100.0)) / 100.0);
                }
            }
        });
    }


}
