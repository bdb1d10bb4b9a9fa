package com.k15t.scroll.confluence.io;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.spring.container.ContainerManager;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.AutoCloseInputStream;

/**
 * Wrapper for an {@link Attachment}.
 */
public class AttachmentResource implements Resource {

    /**
     * The underlying confluence file.
     */
    protected transient Attachment attachment;

    /**
     * The id of the attachment. Used to restore the attachment after deserialization.
     */
    protected long attachmentId;

    /**
     * Constructor to prevent instantiation with plain constructor.
     */
    private AttachmentResource() {};

    /**
     * Create a new AttachmentResource with the give attachment as the underlying.
     *
     * @param attachment attachment
     */
    public AttachmentResource(Attachment attachment) {
        if (attachment == null) {
            throw new IllegalArgumentException("Attachment may not be null");
        }

        // The attachment field is transient, so the id is kept as well; getAttachment uses it to
        // look the attachment up again after deserialization.
        this.attachment = attachment;
        this.attachmentId = attachment.getId();
    }

    /*
     * (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {

        InputStream input = getAttachment().getContentsAsStream();

        if (input != null) {
            // AutoCloseInputStream closes the underlying attachment stream once the end is
            // reached. A null stream is passed on as null, so a delegating resource can try its
            // next source.
            return new AutoCloseInputStream(input);
        }

        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {
        return getAttachment().getDownloadPath();
    }

    /**
     * @return the underlying attachment
     * @throws IllegalStateException if the underlying attachment cannot be resolved
     */
    public Attachment getAttachment() throws IllegalStateException {
        // The attachment is null only after deserialization. It is reloaded by id on first use,
        // and the result is cached in the field.
        if (this.attachment == null) {
            AttachmentManager attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
            this.attachment = attachmentManager.getAttachmentDao().getById(this.attachmentId);
            // An id that no longer resolves fails here, on every access, rather than returning
            // null.
            if (this.attachment == null) {
                throw new IllegalStateException("The underlying attachment with ID '" + this.attachmentId + "' could not be found.");
            }
        }
        return this.attachment;
    }
}
