/*
 * Wraps the installed "gliffy" macro and reduces its output to a single image element. It runs the
 * enabled Gliffy macro with the same parameters and body. If the output contains "Macro Error", it
 * throws an exception that lists the diagram parameters. Otherwise it parses the HTML with the
 * TagSoup parser into a JDOM document, takes the first XHTML img element and returns only that
 * element, serialized as UTF-8 with its title set to the diagram name. The macro manager and class
 * loader are looked up lazily and cached on the instance.
 */
package com.k15t.scroll.confluence.core.builder.macros.gliffy;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.Macro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.v2.macro.MacroManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.StringReader;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * The Macro calls the normal Gliffy Macro and extracts some important attributes.
 */
public class GliffyMacro extends BaseMacro {

    private ClassLoader pluginClassLoader = null;
    private MacroManager macroManager = null;
    private static final String GLIFFY_MACRO_KEY = "gliffy";


    public boolean isInline() {
        return false;
    }


    public boolean hasBody() {
        return false;
    }


    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }


    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // A null result means no macro under that key is enabled, and the method ends in a
        // MacroException with an empty message.
        Macro macro = getEnabledMacro(GLIFFY_MACRO_KEY);
        if (macro != null) {
            // These defaults and values are used only to build the error message, apart from name,
            // which also becomes the image title.
            String name = "";
            if (parameters.containsKey("name")) {
                name = (String) parameters.get("name");
            }
            String version = "0";
            if (parameters.containsKey("version")) {
                version = (String) parameters.get("version");
            }
            String pageName = "";
            if (parameters.containsKey("pageName")) {
                pageName = (String) parameters.get("pageName");
            }
            String pageId = "";
            if (parameters.containsKey("pageId")) {
                pageId = (String) parameters.get("pageId");
            }
            String spaceKey = "0";
            if (parameters.containsKey("spaceKey")) {
                spaceKey = (String) parameters.get("spaceKey");
            }

            String result = macro.execute(parameters, body, renderContext);
            // Detection relies on the rendered text alone. Any output that contains the phrase is
            // treated as a missing diagram.
            if (result.contains("Macro Error")) {
                String errorMessage = "Cannot find the diagram with parameters: ";
                errorMessage += "name: " + name + "; ";
                errorMessage += "version: " + version + "; ";
                errorMessage += "pageName: " + pageName + "; ";
                errorMessage += "pageId:  " + pageId + "; ";
                errorMessage += "spaceKey: " + spaceKey;
                throw new MacroException(errorMessage);
            }
            Document document = getContentAsDocument(result);
            if (document != null) {
                try {

                    XPath xpath;
                    xpath = XPath.newInstance("//h:img");
                    xpath.addNamespace("h", "http://www.w3.org/1999/xhtml");
                    // If the output has no img element, img is null and the resulting exception is
                    // wrapped in a MacroException by the catch below.
                    Element img = (Element) xpath.selectSingleNode(document);

                    String src = img.getAttribute("src").getValue();
                    img.setAttribute("src", src);
                    img.setAttribute("title", name);

                    XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8"));
                    // Only the img element is returned, and the surrounding markup from the Gliffy
                    // output is dropped.
                    return outputter.outputString(img);

                } catch (Exception ex) {
                    throw new MacroException(ex);
                }
            } else {
                // Reached when the Gliffy output could not be parsed, since getContentAsDocument
                // returns null on any parse failure.
                throw new MacroException("");
            }
        } else {
            throw new MacroException("");
        }
    }


    public Macro getEnabledMacro(String macroName) {
        return getMacroManager().getEnabledMacro(macroName);
    }


    public Document getContentAsDocument(String content) {
        // The plugin's class loader becomes the context loader for the duration of the parse. The
        // finally block restores the caller's loader even when parsing fails.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());

        SAXBuilder builder = new SAXBuilder("org.ccil.cowan.tagsoup.Parser");

        try {
            return builder.build(new StringReader(content));
        } catch (Exception e) {
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }


    private ClassLoader getClassLoader() {
        if (pluginClassLoader == null) {
            pluginClassLoader = getClass().getClassLoader();
        }
        return pluginClassLoader;
    }


    /**
     * The manager is fetched from the container on first use and reused afterwards.
     */
    private MacroManager getMacroManager() {
        if (macroManager == null) {
            macroManager = (MacroManager) ContainerManager.getComponent("macroManager");
        }
        return macroManager;
    }

}
