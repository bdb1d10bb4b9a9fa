/*
 * Renders a code block only for Scroll output and returns an empty string elsewhere. When the
 * product supports plain HTML output, the body is syntax-highlighted using the language, theme and
 * title parameters, and for the scroll-pdf product blank lines get a non-breaking space. Otherwise
 * the body is wrapped in a pre inside a scroll-code element whose attributes are the escaped
 * parameters. As the highlighter's error handler, the macro logs unknown themes and languages as
 * warnings against the page currently being processed, read from thread-local context.
 */
package com.k15t.scroll.confluence.core.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.k15t.libs.syntaxhighlighting.ErrorHandler;
import com.k15t.libs.syntaxhighlighting.Highlighter;
import com.k15t.libs.syntaxhighlighting.HighlighterFactory;
import com.k15t.libs.syntaxhighlighting.HtmlRenderer;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.core.builder.renderer.ScrollRenderContext;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.core.builder.MonitorThreadLocal;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ScrollCodeMacro extends BaseMacro implements ErrorHandler {

    public static final String SYNTAX_HIGHLIGHTER_CSS_CLASS = "syntaxhighlighter";

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map parameterMap, String body, RenderContext renderContext) throws MacroException {

        if (ScrollRenderContext.isRenderedForScroll()) {
            if (shouldApplySyntaxHighlighting()) {
                // A missing parameter becomes null and is passed to the highlighter as null.
                String language = MapUtils.getString(parameterMap, "language", null);
                String theme = MapUtils.getString(parameterMap, "theme", null);
                String title = MapUtils.getString(parameterMap, "title", null);

                // lower case theme to convert into CSS class name
                if (theme != null) {
                    theme = theme.toLowerCase();
                }

                // A new highlighter and renderer are made for each call, so no output carries over
                // from one macro to the next.
                Highlighter highlighter = new HighlighterFactory().newHighlighter();
                HtmlRenderer renderer = new HtmlRenderer(title, SYNTAX_HIGHLIGHTER_CSS_CLASS, "scroll-html-formatted-code");
                // Passing this registers the macro as error handler, so unknown names reach
                // themeNotFound or languageNotFound.
                highlighter.highlight(body, language, theme, renderer, this);

                String result = renderer.getResult();

                // For PDF output, empty code lines get a non-breaking space so they are not trimmed away
                if ("scroll-pdf".equals(scrollProductInfoProvider.getShortPluginKey())) {
                    result = EmptyLineFixer.fix(result);
                }

                return result;
            } else {
                return "<scroll-code"
                    + serializeParameterMap(parameterMap)
                    + "><pre>"
                    + body
                    + "</pre></scroll-code>";
            }
        }

        return "";
    }

    @Override
    public void themeNotFound(String theme) {
        // Needs a processing context set on this thread, and ties the warning to the id of the
        // current source page.
        String pageId = ScrollProcessingContextThreadLocal.getContext().getCurrentSource().getId();

        MonitorThreadLocal.getMonitor().warn(ScrollCodeMacro.class, pageId, "syntaxhighlighting.themenotfound", theme);
    }

    @Override
    public void languageNotFound(String language) {
        String pageId = ScrollProcessingContextThreadLocal.getContext().getCurrentSource().getId();

        MonitorThreadLocal.getMonitor()
            .warn(ScrollCodeMacro.class, pageId, "syntaxhighlighting.languagenotfound", language);
    }

    /**
     * Also called by the xhtml subclass to decide whether the body has to be encoded first.
     */
    protected boolean shouldApplySyntaxHighlighting() {
        return scrollProductInfoProvider.supportsPlainHtmlOutput();
    }

    private String serializeParameterMap(Map<String, String> parameterMap) {
        String parameterString = "";
        final Set<String> parameterKeyList = parameterMap.keySet();
        for (final String parameterKey : parameterKeyList) {
            /* filter out the RAW tag which is not rendered in the html. */
            if (!parameterKey.equals(": = | RAW | = :")) {
                // Same format as in the annotation macro: a space, the escaped name and the
                // escaped value in quotes.
                parameterString +=
                    " " + HTMLUtil.escapeHtml4(parameterKey) + "=\""
                        + HTMLUtil.escapeHtml4(parameterMap.get(parameterKey)) + '\"';
            }
        }
        return parameterString;
    }

    /**
     * Turns `<div class="line"><code>  </code></div>` into `<div
     * class="line"><code>&nbsp;</code></div>`. Only code elements holding whitespace or nothing
     * are changed.
     */
    static class EmptyLineFixer {
        /**
         * Group 1 keeps the opening div and code tags, group 2 is the whitespace that replaceAll
         * swaps for a non-breaking space, and group 3 keeps the closing tags. Because [^<]* allows
         * no tags between the div and the code element, a line whose code holds highlighted span
         * elements does not match.
         */
        private static final Pattern EMPTY_LINE_PATTERN =
            Pattern.compile("(<div[^>]*>[^<]*<code[^>]*>)(\\s*)(</code>[^<]*</div>)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

        public static String fix(String content) {
            return EMPTY_LINE_PATTERN.matcher(content).replaceAll("$1&nbsp;$3");
        }
    }
}
