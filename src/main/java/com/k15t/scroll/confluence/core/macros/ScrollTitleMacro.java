/*
 * Wraps rendered body content with a title, using one of two markups chosen by whether
 * ScrollRenderContext reports Scroll rendering. execute requires a non-empty title and normalizes
 * the optional anchor. It then passes title, anchor and body to renderForConfluence or
 * renderForScroll. Title and anchor are escaped, while the body is inserted as given.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.confluence.links.linktypes.AbstractPageLink;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ScrollTitleMacro extends BaseMacro {

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {

        // defaultIfEmpty turns an empty string into null, so title="" fails the check below in the
        // same way as a missing title.
        String title = StringUtils.defaultIfEmpty((String) parameterMap.get("title"), null);
        String anchor = StringUtils.defaultIfEmpty((String) parameterMap.get("anchor"), null);

        if (title == null) {
            throw new MacroException("Parameter named 'title' is missing");
        }

        // Only one leading hash is removed, so #intro becomes intro before anchor generation.
        if (StringUtils.startsWith(anchor, "#")) {
            anchor = StringUtils.removeStart(anchor, "#");
        }

        // With a page context the anchor is passed through AbstractPageLink.generateAnchor for
        // that page; other render contexts keep the stripped name.
        if (anchor != null && renderContext instanceof PageContext) {
            anchor = AbstractPageLink.generateAnchor((PageContext) renderContext, anchor);
        }

        if (!isRenderedForScroll()) {
            return renderForConfluence(body, title, anchor);
        } else {
            return renderForScroll(body, title, anchor);
        }
    }

    boolean isRenderedForScroll() {
        return ScrollRenderContext.isRenderedForScroll();
    }

    private String renderForConfluence(String body, String title, @Nullable String anchor) {
        StringBuilder builder = new StringBuilder();
        // In the Confluence view the body comes first, then the title in bold below it, with the
        // anchor as the id of the outer div.
        builder.append("<div class='scroll-title-macro'");
        if (anchor != null) {
            builder.append(" id='").append(HTMLUtil.escapeHtml4(anchor)).append("'");
        }
        builder.append("><div class='scroll-title-body'>");
        builder.append(body);
        builder.append("</div><div class='scroll-title'><strong>");
        builder.append(HTMLUtil.escapeHtml4(title));
        builder.append("</strong></div></div>");
        return builder.toString();
    }

    private String renderForScroll(String body, String title, @Nullable String anchor) {
        StringBuilder builder = new StringBuilder();
        // For title A&B and an anchor value intro this yields <scroll-title title="A&amp;B"
        // anchor="intro">body</scroll-title>.
        builder.append("<").append("scroll-title");
        builder.append(" title=\"").append(HTMLUtil.escapeHtml4(title)).append('"');
        if (anchor != null) {
            builder.append(" anchor=\"").append(HTMLUtil.escapeHtml4(anchor)).append('"');
        }
        builder.append(">");
        builder.append(body);
        builder.append("</").append("scroll-title").append(">");
        return builder.toString();
    }
}
