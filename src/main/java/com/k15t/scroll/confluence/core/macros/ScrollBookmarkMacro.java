/*
 * Renders a bookmark anchor from the bookmarkId parameter after trimming it and checking it
 * against LinkUtil's safe-id pattern. In the editor preview it shows a success or error message
 * box in place of the anchor. In any other output a valid id becomes an empty span with that id,
 * and an invalid one becomes a span holding a localized error text.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.LinkUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Bookmark Macro that creates a span for Scroll rendering with an associated ID.
 */
public class ScrollBookmarkMacro implements Macro {

    public static final String PARAM_BOOKMARK_ID = "bookmarkId";

    private final ScopedI18nHelper scopedI18nHelper;

    public ScrollBookmarkMacro(ScopedI18nHelper scopedI18nHelper) {
        this.scopedI18nHelper = scopedI18nHelper;
    }

    @Override
    public String execute(final Map<String, String> parameters, final String body, ConversionContext context)
            throws MacroExecutionException
    {
        // trimToEmpty turns a missing parameter into an empty string, so the matcher never
        // receives null.
        final String bookmarkId = StringUtils.trimToEmpty(parameters.get(PARAM_BOOKMARK_ID));
        // Compares the context's output type with the preview value; any other type, including
        // null, takes the rendering branch.
        if (ConversionContextOutputType.PREVIEW.value().equals(context.getOutputType())) {
            // Editor preview shows a validation message
            return isValidBookmarkId(bookmarkId) ? renderValidBookmarkIdMessage()
                    : renderInvalidBookmarkIdMessage(bookmarkId);
        } else {
            // The id is HTML-escaped even after passing validation, and an invalid id is escaped
            // before it is put into the message text.
            return isValidBookmarkId(bookmarkId)
                    ? "<span class=\"scroll-bookmark\" id=\"" + HTMLUtil.escapeHtml4(bookmarkId) + "\"></span>"
                    : "<span>"
                    + scopedI18nHelper.getText("scroll-bookmark.id.invalid.desc", HTMLUtil.escapeHtml4(bookmarkId))
                    + "</span>";
        }
    }

    private boolean isValidBookmarkId(String bookmarkId) {
        // matches() requires the whole trimmed id to fit the pattern, not just a part of it.
        return LinkUtil.SAFE_ID_PATTERN.matcher(bookmarkId).matches();
    }

    private String renderValidBookmarkIdMessage() {
        // The title and description texts are inserted exactly as the i18n helper returns them.
        return "<div class=\"aui-message success\">\n" +
                "    <p class=\"title\">\n" +
                "        <span class=\"aui-icon icon-success\"></span>\n" +
                "        <strong>" + scopedI18nHelper.getText("scroll-bookmark.id.valid.title") + "</strong>\n" +
                "    </p>\n" +
                "    <p>" + scopedI18nHelper.getText("scroll-bookmark.id.valid.desc") + "</p>\n" +
                "</div>";
    }

    private String renderInvalidBookmarkIdMessage(String bookmarkId) {
        return "<div class=\"aui-message error\">\n" +
                "    <p class=\"title\">\n" +
                "        <span class=\"aui-icon icon-error\"></span>\n" +
                "        <strong>" + scopedI18nHelper.getText("scroll-bookmark.id.invalid.title") + "</strong>\n" +
                "    </p>\n" +
                "    <p>" + scopedI18nHelper.getText("scroll-bookmark.id.invalid.desc", HTMLUtil.escapeHtml4(bookmarkId)) +
                "</p>\n" +
                "</div>";
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
