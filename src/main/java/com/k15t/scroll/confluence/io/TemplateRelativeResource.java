/*
 * Exposes a Confluence attachment as a Resource: each getContentAsStream call reads the
 * attachment's contents afresh, while the location is the file name captured once at construction.
 */
package com.k15t.scroll.confluence.io;

import com.atlassian.confluence.pages.Attachment;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.AutoCloseInputStream;

/**
 * <code>Resource</code> with an {@link Attachment} as source.
 * 
 */
public class TemplateRelativeResource implements Resource {

    private final transient Attachment attachment;
    private final String fileName;

    /**
     * @param attachment source attachment
     */
    public TemplateRelativeResource(Attachment attachment) {
        this.attachment = attachment;
        // Reading the name here means a null attachment fails at construction with a
        // NullPointerException.
        this.fileName = this.attachment.getFileName();
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {

        InputStream input = this.attachment.getContentsAsStream();

        if (input == null) {
            // A null result is passed on, so a caller such as ConfluenceDelegatingResource moves
            // to its next resource.
            return null;
        }

        // The wrapper closes the underlying stream once its end is reached.
        return new AutoCloseInputStream(input);
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {
        return this.fileName;
    }

}
