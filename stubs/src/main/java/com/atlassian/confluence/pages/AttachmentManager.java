// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.AttachmentManager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.persistence.dao.AttachmentDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Stores attachments of content entities in versions. */
public interface AttachmentManager {

    Attachment getAttachment(ContentEntityObject content, String fileName);

    Attachment getAttachment(ContentEntityObject content, String fileName, int version);

    AttachmentDao getAttachmentDao();

    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    void removeAttachmentFromServer(Attachment attachment);

    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;
}
