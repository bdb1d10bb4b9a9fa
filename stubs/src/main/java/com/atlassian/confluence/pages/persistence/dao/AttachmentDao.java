// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.persistence.dao.AttachmentDao.
package com.atlassian.confluence.pages.persistence.dao;

import com.atlassian.confluence.pages.Attachment;

/** Looks attachments up by id. */
public interface AttachmentDao {

    Attachment getById(long id);
}
