/*
 * Resolves Confluence attachments from download URLs and stores files or streams as attachments on
 * content, either as a new attachment or as a new version of an existing one. getAttachmentFromUrl
 * splits the URL with ATTACHMENT_PATTERN into content id, file name and version, finds the content
 * through the space description manager and asks the attachment manager for that version. Both
 * storeAsAttachment variants look up the existing attachment by name, snapshot it as the previous
 * version, update its metadata, add it to the content and save it together with the new data
 * stream.
 */
package com.k15t.scroll.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.SpaceDescriptionManager;
import com.atlassian.confluence.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentHelper {

    /**
     * Group 1 is the content id, group 2 the encoded file name (no '?'), group 3 the version, and
     * a literal '&' must follow the version:
     * ".../download/attachments/123/a%20b.png?version=2&api=v2" gives 123, "a%20b.png", 2, but a
     * URL ending at "version=2" does not match.
     */
    public static final Pattern ATTACHMENT_PATTERN =
            Pattern.compile(".*/download/attachments/(\\d+)/([^\\?]+)\\?version=(\\d+)\\&.*");

    @Autowired
    private AttachmentManager attachmentManager;
    @Autowired
    private SpaceDescriptionManager spaceDescriptionManager;

    /**
     * Throws IllegalArgumentException when the URL does not match and returns null when no content
     * is found for the id; an id too large for a long fails in Long.parseLong.
     */
    public Attachment getAttachmentFromUrl(String url) {
        final Matcher attachmentLinkMatcher = ATTACHMENT_PATTERN.matcher(url);

        if (!attachmentLinkMatcher.matches()) {
            throw new IllegalArgumentException("Cannot parse this url: " + url);
        }

        long ceoId = Long.parseLong(attachmentLinkMatcher.group(1));
        // The URL carries the name percent-encoded, so "a%20b.png" is looked up as "a b.png".
        String filename = GeneralUtil.urlDecode(attachmentLinkMatcher.group(2));
        int version = Integer.parseInt(attachmentLinkMatcher.group(3));

        ContentEntityObject ceo = spaceDescriptionManager.getById(ceoId);
        if (ceo != null) {
            return attachmentManager.getAttachment(ceo, filename, version);
        }

        return null;
    }

    public Attachment storeAsAttachment(ContentEntityObject ceo, String attachmentName, File file) throws IOException {
        return storeAsAttachment(ceo, attachmentName, file, null);
    }

    /**
     * The content type is always set to binary whatever the file holds, and a null comment leaves
     * an existing attachment's comment unchanged.
     */
    public Attachment storeAsAttachment(ContentEntityObject ceo, String attachmentName, File file,
            @Nullable String comment) throws IOException {

        Attachment attachment = attachmentManager.getAttachment(ceo, attachmentName);
        Attachment previousVersion = null;

        if (attachment == null) {
            attachment = new Attachment();
        } else {
            try {
                // The clone is taken before any setter runs, so previousVersion keeps the old
                // name, size and comment that the manager receives next to the updated object.
                previousVersion = (Attachment) attachment.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("Clone not supported:", e);
            }
        }
        attachment.setFileName(attachmentName);
        attachment.setFileSize(file.length());
        attachment.setContentType("application/octet-stream"); // binary type

        if (comment != null) {
            attachment.setComment(comment);
        }

        ceo.addAttachment(attachment);

        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            attachmentManager.saveAttachment(attachment, previousVersion, input);
        } finally {
            // Runs whether or not saving fails, so the file handle opened here is released in
            // every case.
            IOUtils.closeQuietly(input);
        }

        return attachment;
    }

    /**
     * Unlike the File variant, this one does not close input, and it sets the comment even when it
     * is null, replacing any existing comment.
     */
    public Attachment storeAsAttachment(ContentEntityObject ceo, String attachmentName, String comment,
            InputStream input, long fileSize, String contentType) throws IOException {
        Attachment attachment = attachmentManager.getAttachment(ceo, attachmentName);
        Attachment previousVersion = null;

        if (attachment == null) {
            attachment = new Attachment();
        } else {
            try {
                previousVersion = (Attachment) attachment.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("Clone not supported:", e);
            }
        }
        attachment.setContentType(contentType);
        attachment.setFileName(attachmentName);
        attachment.setFileSize(fileSize);
        attachment.setComment(comment);

        ceo.addAttachment(attachment);

        attachmentManager.saveAttachment(attachment, previousVersion, input);

        return attachment;
    }
}
