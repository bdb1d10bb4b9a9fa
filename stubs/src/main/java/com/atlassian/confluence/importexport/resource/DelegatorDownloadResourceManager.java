// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.importexport.resource.DelegatorDownloadResourceManager.
package com.atlassian.confluence.importexport.resource;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.util.GeneralUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the host's download locations: attachments at .../download/attachments/{contentId}/{fileName}, their
 * thumbnails at .../download/thumbnails/{contentId}/{fileName} (the attachment's image itself), each with or without a
 * query, and the host's own images at [/context path]/images/... (class path resources under /host/images).
 */
public class DelegatorDownloadResourceManager {

    private static final Pattern ATTACHMENT = Pattern.compile(
            ".*/download/(?:attachments|thumbnails)/(\\d+)/([^/?]+)(?:\\?.*)?");
    private static final Pattern IMAGE = Pattern.compile("(?:/[^/]+)?(/images/[^?]+)");

    private final AnyTypeDao anyTypeDao;
    private final AttachmentManager attachmentManager;

    public DelegatorDownloadResourceManager(AnyTypeDao anyTypeDao, AttachmentManager attachmentManager) {
        this.anyTypeDao = anyTypeDao;
        this.attachmentManager = attachmentManager;
    }

    public boolean matches(String location) {
        return location != null && (ATTACHMENT.matcher(location).matches() || image(location) != null);
    }

    /** The "version" parameter selects an attachment version; without it the latest is read. */
    public DownloadResourceReader getResourceReader(String user, String location, Map parameters)
            throws DownloadResourceNotFoundException, UnauthorizedDownloadResourceException {
        Matcher matcher = ATTACHMENT.matcher(location);
        if (matcher.matches()) {
            ContentEntityObject content = (ContentEntityObject) anyTypeDao.getByIdAndType(Long.parseLong(matcher.group(1)),
                    ContentEntityObject.class);
            String fileName = GeneralUtil.urlDecode(matcher.group(2));
            Object version = parameters != null ? parameters.get("version") : null;
            Attachment attachment = content == null ? null : version == null
                    ? attachmentManager.getAttachment(content, fileName)
                    : attachmentManager.getAttachment(content, fileName, Integer.parseInt(String.valueOf(version)));
            if (attachment != null) {
                return attachment::getContentsAsStream;
            }
        }
        String image = image(location);
        if (image != null) {
            return () -> DelegatorDownloadResourceManager.class.getResourceAsStream(image);
        }
        throw new DownloadResourceNotFoundException("No resource at " + location);
    }

    /** The class path resource of the host's image at the location, or null. */
    private static String image(String location) {
        Matcher matcher = IMAGE.matcher(location);
        return matcher.matches() && DelegatorDownloadResourceManager.class.getResource("/host" + matcher.group(1)) != null
                ? "/host" + matcher.group(1) : null;
    }
}
