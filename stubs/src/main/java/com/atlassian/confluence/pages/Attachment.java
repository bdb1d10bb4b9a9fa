// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.Attachment.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.GeneralUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A file attached to a content entity; the attachment manager fills in its bytes. */
public class Attachment extends ContentEntityObject {

    private String fileName;
    private long fileSize;
    private String contentType;
    private String comment;
    private ContentEntityObject content;
    byte[] data;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Unlike Confluence's Attachment, this stub has no getter for the content type, so the value
     * set here is never read back.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public void setContent(ContentEntityObject content) {
        this.content = content;
    }

    public InputStream getContentsAsStream() {
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /** For example /download/attachments/12/a+b.png?version=2&modificationDate=1500000000000. */
    public String getDownloadPath() {
        long modified = getLastModificationDate() != null ? getLastModificationDate().getTime() : 0;
        return "/download/attachments/" + content.getId() + "/" + GeneralUtil.urlEncode(fileName) + "?version=" + getVersion()
                + "&modificationDate=" + modified;
    }
}
