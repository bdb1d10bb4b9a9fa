// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.ContentEntityObject.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stored content with a body, a version, its creator and dates, and attachments. */
public abstract class ContentEntityObject implements Versioned, Cloneable {

    private long id;
    private String title;
    private BodyContent bodyContent = new BodyContent("", BodyType.XHTML);
    private int version = 1;
    private String versionComment;
    private User creator;
    private Date creationDate;
    private User lastModifier;
    private Date lastModificationDate;
    private ContentEntityObject originalVersion;
    private List<Attachment> attachments = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getBodyAsString() {
        return bodyContent.getBody();
    }

    public void setBodyAsString(String body) {
        bodyContent.body = body;
    }

    public BodyContent getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
    }

    /** The body as plain text, cut after 255 characters. */
    public String getExcerpt() {
        String text = getBodyAsString().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 255 ? text.substring(0, 255) : text;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creator != null ? creator.getName() : null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public User getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(User lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getLastModifierName() {
        return lastModifier != null ? lastModifier.getName() : null;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    /** The current version, or this object when it is the current one. */
    @Override
    public ContentEntityObject getLatestVersion() {
        return originalVersion != null ? originalVersion : this;
    }

    /** Makes this object a historical version of the given current one. */
    public void setOriginalVersion(ContentEntityObject originalVersion) {
        this.originalVersion = originalVersion;
    }

    public boolean isLatestVersion() {
        return originalVersion == null;
    }

    /**
     * Every content type in this stub gets a page view path built from its id, even before an id
     * is assigned (giving pageId=0); in the host, each content type gives its own path.
     */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        if (!attachments.contains(attachment)) {
            attachments.add(attachment);
        }
        attachment.setContent(this);
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    /** Copies the object with its own body and attachment list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ContentEntityObject copy = (ContentEntityObject) super.clone();
        copy.bodyContent = new BodyContent(bodyContent.getBody(), bodyContent.getBodyType());
        copy.attachments = new ArrayList<>(attachments);
        return copy;
    }
}
