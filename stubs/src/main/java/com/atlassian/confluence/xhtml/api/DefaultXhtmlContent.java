// Stand-in for the host's (Confluence's) API: the service that works on storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultXmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.links.linktypes.AbstractPageLink;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.xhtml.MacroManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.SettingsManager;

import org.dom4j.Attribute;
import org.dom4j.CharacterData;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.STAXEventReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import static com.atlassian.confluence.content.render.xhtml.DefaultXmlEventReaderFactory.AC_NS;
import static com.atlassian.confluence.content.render.xhtml.DefaultXmlEventReaderFactory.RI_NS;
import static com.atlassian.confluence.content.render.xhtml.DefaultXmlEventReaderFactory.XHTML_NS;

/**
 * Works on storage format parsed into a dom4j tree. Macros (ac:structured-macro, also the older ac:macro) are found in
 * document order and updated or replaced bottom-up, so a macro is passed on with its nested macros already done.
 * Rendering to view HTML executes macros through the macro manager (an unknown or failing macro becomes an error
 * span), makes links and images into URLs under the base URL and gives headings their anchor ids.
 */
public class DefaultXhtmlContent implements XhtmlContent {

    private static final Logger logger = LoggerFactory.getLogger(DefaultXhtmlContent.class);

    private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
        "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "wbr"));

    private final XmlEventReaderFactory xmlEventReaderFactory = new DefaultXmlEventReaderFactory();
    private final MacroManager macroManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final SettingsManager settingsManager;

    public DefaultXhtmlContent(MacroManager macroManager, PageManager pageManager, AttachmentManager attachmentManager,
        SettingsManager settingsManager) {
        this.macroManager = macroManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.settingsManager = settingsManager;
    }

    /** Gives the storage format that takes the place of a macro. */
    private interface MacroWriter {
        String write(MacroDefinition macroDefinition) throws XhtmlException;
    }

    @Override
    public void handleMacroDefinitions(String storage, ConversionContext conversionContext,
        MacroDefinitionHandler handler) throws XhtmlException {
        handle(parse(storage), handler);
    }

    private void handle(Element parent, MacroDefinitionHandler handler) throws XhtmlException {
        for (Element element : elements(parent)) {
            if (isMacro(element)) {
                handler.handle(toDefinition(element, null));
            }
            handle(element, handler);
        }
    }

    @Override
    public String updateMacroDefinitions(String storage, ConversionContext conversionContext,
        MacroDefinitionUpdater updater) throws XhtmlException {
        return replace(storage, macroDefinition -> {
            MacroDefinition updated = updater.update(macroDefinition);
            return updated != null ? convertMacroDefinitionToStorage(updated, conversionContext) : "";
        });
    }

    @Override
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext conversionContext,
        MacroDefinitionReplacer replacer) throws XhtmlException {
        return replace(storage, replacer::replace);
    }

    private String replace(String storage, MacroWriter macroWriter) throws XhtmlException {
        StringBuilder out = new StringBuilder();
        writeStorage(parse(storage), out, macroWriter);
        return out.toString();
    }

    @Override
    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext conversionContext) {
        // Only ac:name is written on the macro element here, while the host's converter also
        // writes attributes such as ac:schema-version.
        StringBuilder out = new StringBuilder("<ac:structured-macro");
        appendAttribute(out, "ac:name", macroDefinition.getName());
        out.append('>');
        if (macroDefinition.getDefaultParameterValue() != null) {
            appendParameter(out, "", macroDefinition.getDefaultParameterValue());
        }
        for (Map.Entry<String, String> parameter : macroDefinition.getParameters().entrySet()) {
            appendParameter(out, parameter.getKey(), parameter.getValue());
        }
        MacroBody body = macroDefinition.getBody();
        if (body instanceof PlainTextMacroBody) {
            out.append("<ac:plain-text-body>").append(cdata(macroDefinition.getBodyText())).append("</ac:plain-text-body>");
        } else if (body != null) {
            out.append("<ac:rich-text-body>").append(macroDefinition.getBodyText()).append("</ac:rich-text-body>");
        }
        return out.append("</ac:structured-macro>").toString();
    }

    @Override
    public String convertMacroDefinitionToView(MacroDefinition macroDefinition, ConversionContext conversionContext)
        throws XhtmlException {
        Macro macro = macroManager.getMacroByName(macroDefinition.getName());
        if (macro == null) {
            throw new XhtmlException("Unknown macro: " + macroDefinition.getName());
        }
        // a rich-text macro gets its rich-text body rendered; plain-text bodies are passed as text
        String body = macroDefinition.getBodyText();
        boolean richText = macroDefinition.getBody() instanceof RichTextMacroBody;
        if (richText && Macro.BodyType.RICH_TEXT.equals(macro.getBodyType())) {
            body = convertStorageToView(body, conversionContext);
        }
        try {
            return macro.execute(new HashMap<String, String>(macroDefinition.getParameters()), body, conversionContext);
        } catch (MacroExecutionException | RuntimeException e) {
            throw new XhtmlException("Error rendering macro '" + macroDefinition.getName() + "': " + e.getMessage(), e);
        }
    }

    @Override
    public String convertStorageToView(String storage, ConversionContext conversionContext) throws XhtmlException {
        StringBuilder out = new StringBuilder();
        writeView(parse(storage), out, conversionContext);
        return out.toString();
    }

    private Element parse(String storage) throws XhtmlException {
        XMLEventReader reader = null;
        try {
            reader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storage));
            return new STAXEventReader().readDocument(reader).getRootElement();
        } catch (XMLStreamException e) {
            throw new XhtmlException(e);
        } finally {
            StaxUtils.closeQuietly(reader);
        }
    }

    private MacroDefinition toDefinition(Element macro, MacroWriter macroWriter) throws XhtmlException {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        String defaultParameterValue = null;
        MacroBody body = null;
        for (Element child : elements(macro)) {
            if ("parameter".equals(child.getName())) {
                Element resource = findResource(child);
                String value = resource != null ? resourceName(resource) : child.getText();
                String name = child.attributeValue("name");
                if (name == null || name.isEmpty()) {
                    defaultParameterValue = value;
                } else {
                    parameters.put(name, value);
                }
            } else if ("plain-text-body".equals(child.getName())) {
                body = new PlainTextMacroBody(child.getText());
            } else if ("rich-text-body".equals(child.getName())) {
                StringBuilder out = new StringBuilder();
                writeStorage(child, out, macroWriter);
                body = new RichTextMacroBody(out.toString());
            }
        }
        return new MacroDefinition(macro.attributeValue("name"), body, defaultParameterValue, parameters);
    }

    private void writeStorage(Element parent, StringBuilder out, MacroWriter macroWriter) throws XhtmlException {
        for (Node node : nodes(parent)) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (macroWriter != null && isMacro(element)) {
                    out.append(macroWriter.write(toDefinition(element, macroWriter)));
                    continue;
                }
                String name = element.getQualifiedName();
                out.append('<').append(name);
                for (Attribute attribute : attributes(element)) {
                    appendAttribute(out, attribute.getQualifiedName(), attribute.getValue());
                }
                if (element.content().isEmpty()) {
                    boolean selfClosing = VOID_ELEMENTS.contains(name) || !XHTML_NS.equals(element.getNamespaceURI());
                    out.append(selfClosing ? "/>" : "></" + name + ">");
                    continue;
                }
                out.append('>');
                if (AC_NS.equals(element.getNamespaceURI()) && element.getName().startsWith("plain-text-")) {
                    out.append(cdata(element.getText()));
                } else {
                    writeStorage(element, out, macroWriter);
                }
                out.append("</").append(name).append('>');
            } else if (node.getNodeType() == Node.COMMENT_NODE) {
                out.append("<!--").append(node.getText()).append("-->");
            } else if (node instanceof CharacterData) {
                out.append(escape(node.getText(), false));
            }
        }
    }

    private void writeView(Element parent, StringBuilder out, ConversionContext conversionContext) throws XhtmlException {
        for (Node node : nodes(parent)) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (XHTML_NS.equals(element.getNamespaceURI())) {
                    writeViewElement(element, out, conversionContext);
                } else {
                    writeViewResource(element, out, conversionContext);
                }
            } else if (node.getNodeType() != Node.COMMENT_NODE && node instanceof CharacterData) {
                out.append(escape(node.getText(), false));
            }
        }
    }

    private void writeViewElement(Element element, StringBuilder out, ConversionContext conversionContext)
        throws XhtmlException {
        String name = element.getName();
        out.append('<').append(name);
        for (Attribute attribute : attributes(element)) {
            appendAttribute(out, attribute.getName(), attribute.getValue());
        }
        PageContext pageContext = conversionContext.getPageContext();
        if (name.matches("h[1-6]") && element.attribute("id") == null && pageContext != null) {
            appendAttribute(out, "id", AbstractPageLink.generateAnchor(pageContext, element.getStringValue().trim()));
        }
        if (element.content().isEmpty() && VOID_ELEMENTS.contains(name)) {
            out.append("/>");
            return;
        }
        out.append('>');
        writeView(element, out, conversionContext);
        out.append("</").append(name).append('>');
    }

    /** Writes an ac: or ri: element: macros, links and images are rendered, other elements give their content. */
    private void writeViewResource(Element element, StringBuilder out, ConversionContext conversionContext)
        throws XhtmlException {
        if (isMacro(element)) {
            MacroDefinition macroDefinition = toDefinition(element, null);
            try {
                out.append(convertMacroDefinitionToView(macroDefinition, conversionContext));
            } catch (XhtmlException e) {
                logger.warn("Could not render macro '{}' in {}: {}", macroDefinition.getName(), conversionContext.getEntity(),
                    e.getMessage());
                out.append("<span class=\"error\">").append(escape(e.getMessage(), false)).append("</span>");
            }
        } else if ("link".equals(element.getName())) {
            writeLink(element, out, conversionContext);
        } else if ("image".equals(element.getName())) {
            Element resource = resource(element);
            // Only src and the element's own attributes are written, by local name, so ac:width
            // becomes width; the host's image output also adds its own class and data attributes.
            out.append("<img");
            String src = resource != null ? resourceUrl(resource, conversionContext) : "";
            // a thumbnail is the attachment's image scaled down, served from the thumbnails path
            appendAttribute(out, "src", "true".equals(element.attributeValue("thumbnail"))
                ? src.replaceFirst("/download/attachments/", "/download/thumbnails/") : src);
            for (Attribute attribute : attributes(element)) {
                appendAttribute(out, attribute.getName(), attribute.getValue());
            }
            out.append("/>");
        } else {
            // Any other ac: or ri: element, such as an emoticon, a task list or a placeholder,
            // gives only its content here, whereas the host renders emoticons as images and task
            // lists as lists.
            writeView(element, out, conversionContext);
        }
    }

    private void writeLink(Element link, StringBuilder out, ConversionContext conversionContext) throws XhtmlException {
        Element resource = resource(link);
        String anchor = link.attributeValue("anchor");
        String href = resource != null ? resourceUrl(resource, conversionContext) : "";
        if (anchor != null) {
            AbstractPage target = resource != null && isPage(resource) ? findPage(resource, conversionContext) : null;
            PageContext pageContext = target != null ? new PageContext(target) : conversionContext.getPageContext();
            href += "#" + (pageContext != null ? AbstractPageLink.generateAnchor(pageContext, anchor) : anchor);
        }
        out.append("<a");
        appendAttribute(out, "href", href);
        out.append('>');
        Element plainBody = link.element("plain-text-link-body");
        Element richBody = link.element("link-body");
        if (plainBody != null) {
            out.append(escape(plainBody.getText(), false));
        } else if (richBody != null) {
            writeView(richBody, out, conversionContext);
        } else {
            out.append(escape(resource != null ? resourceName(resource) : String.valueOf(anchor), false));
        }
        out.append("</a>");
    }

    private String resourceUrl(Element resource, ConversionContext conversionContext) {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        if ("url".equals(resource.getName())) {
            return resource.attributeValue("value");
        } else if ("attachment".equals(resource.getName())) {
            Element owner = resource(resource);
            ContentEntityObject content = owner != null ? findPage(owner, conversionContext) : conversionContext.getEntity();
            if (content == null) {
                return "";
            }
            String fileName = resource.attributeValue("filename");
            String url = baseUrl + "/download/attachments/" + content.getId() + "/" + encode(fileName);
            Attachment attachment = attachmentManager.getAttachment(content, fileName);
            return attachment != null ? url + "?version=" + attachment.getVersion() + "&api=v2" : url;
        } else if (isPage(resource)) {
            AbstractPage page = findPage(resource, conversionContext);
            return page != null ? baseUrl + "/pages/viewpage.action?pageId=" + page.getId()
                : baseUrl + "/pages/createpage.action?spaceKey=" + encode(spaceKey(resource, conversionContext))
                    + "&title=" + encode(resource.attributeValue("content-title"));
        }
        // Any other resource, such as a user or a space, gives an empty URL in this stub, whereas
        // the host links users to their profiles and spaces to their home pages.
        return "";
    }

    private AbstractPage findPage(Element resource, ConversionContext conversionContext) {
        String spaceKey = spaceKey(resource, conversionContext);
        String title = resource.attributeValue("content-title");
        if ("blog-post".equals(resource.getName())) {
            Calendar day = Calendar.getInstance();
            try {
                day.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(resource.attributeValue("posting-day")));
            } catch (ParseException e) {
                return null;
            }
            return pageManager.getBlogPost(spaceKey, title, day, false);
        }
        return isPage(resource) ? pageManager.getPage(spaceKey, title) : null;
    }

    private static String spaceKey(Element resource, ConversionContext conversionContext) {
        String spaceKey = resource.attributeValue("space-key");
        if (spaceKey == null && conversionContext.getEntity() instanceof AbstractPage) {
            spaceKey = ((AbstractPage) conversionContext.getEntity()).getSpaceKey();
        }
        return spaceKey;
    }

    private static boolean isPage(Element resource) {
        return "page".equals(resource.getName()) || "blog-post".equals(resource.getName());
    }

    private static boolean isMacro(Element element) {
        return AC_NS.equals(element.getNamespaceURI())
            && ("structured-macro".equals(element.getName()) || "macro".equals(element.getName()));
    }

    /** The first ri: child, e.g. the target of a link or image. */
    private static Element resource(Element element) {
        for (Element child : elements(element)) {
            if (RI_NS.equals(child.getNamespaceURI())) {
                return child;
            }
        }
        return null;
    }

    /** The first ri: element below the element, e.g. the page of a link in a macro parameter. */
    private static Element findResource(Element element) {
        for (Element child : elements(element)) {
            Element resource = RI_NS.equals(child.getNamespaceURI()) ? child : findResource(child);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    /** The name a resource is shown by: title, file name, URL or its first attribute. */
    private static String resourceName(Element resource) {
        for (String name : new String[] {"content-title", "filename", "value"}) {
            if (resource.attributeValue(name) != null) {
                return resource.attributeValue(name);
            }
        }
        return resource.attributeCount() > 0 ? resource.attribute(0).getValue() : "";
    }

    private static void appendParameter(StringBuilder out, String name, String value) {
        out.append("<ac:parameter");
        appendAttribute(out, "ac:name", name);
        out.append('>').append(escape(value, false)).append("</ac:parameter>");
    }

    private static void appendAttribute(StringBuilder out, String name, String value) {
        out.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
    }

    private static String escape(String text, boolean attribute) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Node> nodes(Element element) {
        return element.content();
    }

    @SuppressWarnings("unchecked")
    private static List<Element> elements(Element element) {
        return element.elements();
    }

    @SuppressWarnings("unchecked")
    private static List<Attribute> attributes(Element element) {
        return element.attributes();
    }
}
