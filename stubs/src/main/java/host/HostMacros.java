// Stand-in for the host (Confluence) that loads the plug-in: the host's own macros that the sample content and the
// plug-in's macro proxies use (toc, toc-zone, expand, children, attachments), and the macros of other plug-ins
// (gliffy, exportstructure).
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.links.linktypes.AbstractPageLink;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.DefaultMacroManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.summary.HtmlEncoder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain versions of the macros: each renders its parameters and body to view HTML and nothing else.
 */
final class HostMacros {

    private static final Pattern HEADING = Pattern.compile("<h([1-6])([^>]*)>(.*?)</h\\1>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("\\sid=\"([^\"]*)\"");
    private static final AtomicInteger expanders = new AtomicInteger();

    private HostMacros() {
    }

    static void register(DefaultMacroManager macroManager, AttachmentManager attachmentManager, String baseUrl) {
        // toc: links to the headings of the page's stored body, in a div of the "class" parameter
        macroManager.registerMacro("toc", macro(Macro.BodyType.NONE, (parameters, body, context) ->
                div(parameters.getOrDefault("class", "toc-macro"), headingLinks(context.getEntity().getBodyAsString(),
                        context, parameters))));
        // toc-zone: links to the headings of its rendered body, at the "location" (top, bottom or both)
        macroManager.registerMacro("toc-zone", macro(Macro.BodyType.RICH_TEXT, (parameters, body, context) -> {
            String toc = div(parameters.getOrDefault("class", "toc-macro"), headingLinks(body, null, parameters));
            String location = parameters.getOrDefault("location", "both");
            return ("bottom".equals(location) ? "" : toc) + body + ("top".equals(location) ? "" : toc);
        }));
        macroManager.registerMacro("expand", macro(Macro.BodyType.RICH_TEXT, (parameters, body, context) ->
                "<div class=\"expand-container\"><div class=\"expand-control\" id=\"expander-control-"
                        + expanders.incrementAndGet() + "\"><span class=\"expand-control-text\">"
                        + encode(parameters.getOrDefault("title", "Click here to expand...")) + "</span></div>"
                        + "<div class=\"expand-content\">" + body + "</div></div>"));
        // children: the child pages as a list, or as headings of the "style" h1..h6
        macroManager.registerMacro("children", macro(Macro.BodyType.NONE, (parameters, body, context) -> {
            String style = parameters.getOrDefault("style", "");
            StringBuilder html = new StringBuilder(style.matches("h[1-6]") ? "" : "<ul class=\"childpages-macro\">");
            if (context.getEntity() instanceof Page) {
                for (Page child : ((Page) context.getEntity()).getSortedChildren()) {
                    String link = "<a href=\"" + baseUrl + "/pages/viewpage.action?pageId=" + child.getId() + "\">"
                            + encode(child.getTitle()) + "</a>";
                    html.append(style.matches("h[1-6]") ? "<" + style + ">" + link + "</" + style + ">" : "<li>" + link + "</li>");
                }
            }
            return html.append(style.matches("h[1-6]") ? "" : "</ul>").toString();
        }));
        macroManager.registerMacro("attachments", macro(Macro.BodyType.NONE, (parameters, body, context) -> {
            StringBuilder html = new StringBuilder("<ul class=\"attachments-macro\">");
            for (Attachment attachment : attachmentManager.getLatestVersionsOfAttachments(context.getEntity())) {
                html.append("<li><a href=\"").append(baseUrl).append(attachment.getDownloadPath()).append("\">")
                        .append(encode(attachment.getFileName())).append("</a></li>");
            }
            return html.append("</ul>").toString();
        }));
        // gliffy (another plug-in's): the diagram's image, the attachment "<name>.png", in the "size" S, M or L
        macroManager.registerMacro("gliffy", macro(Macro.BodyType.NONE, (parameters, body, context) ->
                "<div class=\"gliffy-diagram\" style=\"text-align: " + encode(parameters.getOrDefault("align", "left"))
                        + "\"><img class=\"gliffy-size-" + encode(parameters.getOrDefault("size", "M")) + "\" src=\""
                        + baseUrl + "/download/attachments/" + context.getEntity().getId() + "/"
                        + encode(parameters.get("name")) + ".png\" alt=\"" + encode(parameters.get("name")) + "\"/></div>"));
        // exportstructure (another plug-in's): its body, the lists of links to the pages of an export
        macroManager.registerMacro("exportstructure", macro(Macro.BodyType.RICH_TEXT, (parameters, body, context) -> body));
    }

    /** A list of links to the headings of the HTML, those of the "minLevel".."maxLevel" parameters. */
    private static String headingLinks(String html, ConversionContext context, Map<String, String> parameters) {
        int minLevel = Integer.parseInt(parameters.getOrDefault("minLevel", "1"));
        int maxLevel = Integer.parseInt(parameters.getOrDefault("maxLevel", "6"));
        StringBuilder list = new StringBuilder("<ul>");
        for (Matcher heading = HEADING.matcher(html); heading.find(); ) {
            int level = Integer.parseInt(heading.group(1));
            String text = heading.group(3).replaceAll("<[^>]*>", "").trim();
            Matcher id = ID.matcher(heading.group(2));
            if (level >= minLevel && level <= maxLevel) {
                list.append("<li><a href=\"#").append(id.find() ? id.group(1)
                        : AbstractPageLink.generateAnchor(context.getPageContext(), text)).append("\">").append(text)
                        .append("</a></li>");
            }
        }
        return list.append("</ul>").toString();
    }

    private static String div(String cssClass, String content) {
        return "<div class=\"" + encode(cssClass) + "\">" + content + "</div>";
    }

    private static String encode(String text) {
        return new HtmlEncoder().encodeText(String.valueOf(text));
    }

    private interface Body {
        String render(Map<String, String> parameters, String body, ConversionContext context);
    }

    private static Macro macro(Macro.BodyType bodyType, Body body) {
        return new Macro() {
            @Override
            public String execute(Map<String, String> parameters, String text, ConversionContext conversionContext) {
                return body.render(parameters, text, conversionContext);
            }

            @Override
            public BodyType getBodyType() {
                return bodyType;
            }

            @Override
            public OutputType getOutputType() {
                return OutputType.BLOCK;
            }
        };
    }
}
