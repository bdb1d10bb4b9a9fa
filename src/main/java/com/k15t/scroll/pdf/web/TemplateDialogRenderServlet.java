/*
 * Serves GET requests by rendering the template dialog's Velocity template into the response as
 * UTF-8 HTML. The template context holds the request, the plugin version and two entries that wrap
 * the injected scoped i18n helper, so the template can look up translated text under either name.
 * The renderer, helper and product info provider are field-injected and must be set before doGet
 * runs.
 */
package com.k15t.scroll.pdf.web;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders the HTML template dialog.
 */
public class TemplateDialogRenderServlet extends HttpServlet {

    @Autowired
    private TemplateRenderer renderer;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Map<String, Object> context = new HashMap<>();

        context.put("req", request);
        // Each of the two keys gets its own wrapper over the same helper, so templates can use
        // either name and get the same text.
        context.put("i18nHelper", new I18nHelper(this.scopedI18nHelper));
        context.put("i18n", new I18nHelper(this.scopedI18nHelper));
        context.put("pluginVersion", scrollProductInfoProvider.getPluginVersion());

        // The charset is set before getWriter is called, so the writer encodes the rendered output
        // as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("/com/k15t/scroll/pdf/ui/template-management/template-dialog.html.vm", context, response.getWriter());

        // Mark the response as already expired
        response.setDateHeader("Expires", 0);
    }


    /**
     * Adapter that exposes the scoped helper to templates. Every method is marked HtmlSafe, so the
     * template engine inserts the returned text without escaping it.
     */
    public static class I18nHelper {

        private final ScopedI18nHelper scopedI18nHelper;


        public I18nHelper(ScopedI18nHelper scopedI18nHelper) {
            this.scopedI18nHelper = scopedI18nHelper;
        }


        @HtmlSafe
        public String getText(String key) {
            return scopedI18nHelper.getText(key);
        }


        @HtmlSafe
        public String getText(String key, Serializable... params) {
            // The cast passes the varargs array as the parameter array itself rather than as a
            // single argument.
            return scopedI18nHelper.getText(key, (Object[]) params);
        }


        @HtmlSafe
        public String getTextAsHtml(String key) {
            // Returns the same text as getText with this key.
            return scopedI18nHelper.getText(key);
        }


        @HtmlSafe
        public String getTextAsHtml(String key, Serializable... params) {
            return scopedI18nHelper.getText(key, (Object[]) params);
        }
    }
}
