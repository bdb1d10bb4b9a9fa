// Stand-in for the host's (Confluence's) API: in-memory AttachmentManager.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;
import com.atlassian.confluence.pages.persistence.dao.AttachmentDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Keeps attachments and their bytes in the content store; old versions are stored under their own ids. */
public class InMemoryAttachmentManager implements AttachmentManager {

    private final InMemoryAnyTypeDao store;

    public InMemoryAttachmentManager(InMemoryAnyTypeDao store) {
        this.store = store;
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        for (Attachment attachment : content.getAttachments()) {
            if (attachment.getFileName().equals(fileName)) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName, int version) {
        Attachment current = getAttachment(content, fileName);
        if (current == null || current.getVersion() == version) {
            return current;
        }
        for (Attachment attachment : store.findAll(Attachment.class)) {
            if (attachment.getLatestVersion() == current && attachment.getVersion() == version) {
                return attachment;
            }
        }
        return null;
    }

    @Override
    public AttachmentDao getAttachmentDao() {
        return id -> (Attachment) store.getByIdAndType(id, Attachment.class);
    }

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return new ArrayList<>(content.getAttachments());
    }

    @Override
    public void removeAttachmentFromServer(Attachment attachment) {
        attachment.getContent().getAttachments().remove(attachment);
        for (Attachment stored : store.findAll(Attachment.class)) {
            if (stored.getLatestVersion() == attachment) {
                store.remove(stored);
            }
        }
    }

    /** Reads the bytes into the attachment; a previous version becomes a historical one. */
    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        // This stub holds all attachment bytes in memory, unlike Confluence, which writes
        // attachment data to its attachment storage.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = data.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Date now = new Date();
        if (previousVersion != null) {
            previousVersion.setId(0);
            previousVersion.setOriginalVersion(attachment);
            store.save(previousVersion);
            attachment.setVersion(previousVersion.getVersion() + 1);
        } else {
            attachment.setCreationDate(now);
        }
        attachment.data = bytes.toByteArray();
        attachment.setFileSize(attachment.data.length);
        attachment.setLastModificationDate(now);
        store.save(attachment);
    }
}
