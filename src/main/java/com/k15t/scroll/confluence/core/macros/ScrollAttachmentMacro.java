/*
 * Renders a block that lists the latest version of each attachment on the page being converted,
 * ordered by file name. It starts from the default Velocity context, adds a date format and the
 * sorted list, and renders a fixed template into a string. An IOException from rendering is
 * rethrown as MacroExecutionException.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Lists all attachments of a page, sorted by file name.
 */
public class ScrollAttachmentMacro implements Macro {

    private AttachmentManager attachmentManager;
    private TemplateRenderer templateRenderer;

    public ScrollAttachmentMacro(AttachmentManager attachmentManager, TemplateRenderer templateRenderer) {
        this.attachmentManager = attachmentManager;
        this.templateRenderer = templateRenderer;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // Passed to the template as dateFormat; the pattern gives minute precision on a 24-hour
        // clock.
        context.put("dateFormat", new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        context.put("attachments", getAttachmentList(conversionContext.getEntity()));

        StringWriter result = new StringWriter();
        try {
            this.templateRenderer
                    .render("/com/k15t/scroll/confluence/core/macros/scroll-attachment-macro.vm", context, result);
        } catch (IOException e) {
            throw new MacroExecutionException(e);
        }
        return result.toString();
    }

    private List<Attachment> getAttachmentList(ContentEntityObject contentEntity) {
        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(contentEntity);
        // The list returned by the manager is sorted in place, so it must be mutable. String
        // compareTo is case-sensitive, so 'Zeta.png' sorts before 'alpha.png'.
        Collections.sort(attachments, new Comparator<Attachment>() {
            public int compare(Attachment o1, Attachment o2) {
                return o1.getFileName().compareTo(o2.getFileName());
            }
        });
        return attachments;
    }

    public BodyType getBodyType() {
        // No body is taken, so the output depends only on the page's attachments.
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
