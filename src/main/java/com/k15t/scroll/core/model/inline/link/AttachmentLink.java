package com.k15t.scroll.core.model.inline.link;

import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A link to an attachment. It is always local, and its path and content come from the given
 * resource, not from the link target.
 */
public class AttachmentLink extends Link {

    private Resource attachmentResource;

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link relative to the current file
     */
    public AttachmentLink(String uniqueIdentifier, String target, Resource attachmentResource) {
        super(uniqueIdentifier, target, true);
        this.attachmentResource = attachmentResource;
    }

    /**
     * @param uniqueIdentifier the id
     * @param target           the actual target of the link relative to the current file
     */
    public AttachmentLink(String uniqueIdentifier, URI target, Resource attachmentResource) {
        super(uniqueIdentifier, target, true);
        this.attachmentResource = attachmentResource;
    }

    /**
     * @return the location of the attachment resource
     */
    public String getAttachmentPath() {
        // Taken from the resource, not from the target string passed to the constructor.
        return attachmentResource.getLocation();
    }

    public InputStream getAttachmentAsStream() throws IOException {
        return attachmentResource.getContentAsStream();
    }
}
