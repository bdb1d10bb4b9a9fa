/*
 * Renders the expand macro through Confluence and reshapes its HTML into a title paragraph
 * followed by the content block. Only macros with a 'title' parameter are rendered; all others
 * return the raw body unchanged. The inherited execute pipeline is bypassed, so the parameter and
 * result hooks are not applied here. handleMacroBody still picks the body type.
 */
package com.k15t.scroll.confluence.core.macro.proxy;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.k15t.scroll.core.util.TagsoupUtil;
import com.k15t.scroll.core.util.XPathUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExpandMacroProxy extends AbstractMacroProxy {

    /** The logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(ExpandMacroProxy.class);

    /** Name of this macro. */
    private static final String MACRO_NAME = "expand";

    /**
     * Injected separately because the base class keeps its own instance in a private field that
     * this subclass cannot reach.
     */
    @Autowired
    private XhtmlContent xhtmlContent;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getMacroName() {
        return MACRO_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException {

        String macroName = getMacroName();

        // Without a title, the expand wrapper is dropped and the body is passed back as is,
        // without being rendered.
        if (parameters.containsKey("title")) {
            // The caller's parameter map is changed in place to carry the transformed marker.
            parameters.put(TRANSFORMED, "true");

            MacroDefinition macroDefinition = new MacroDefinition(
                    macroName,
                    handleMacroBody(body),
                    null,
                    parameters);

            try {
                // Any failure, including a parse or lookup failure inside filterHtml, is logged at
                // debug level with its cause and rethrown as a MacroExecutionException.
                return filterHtml(xhtmlContent.convertMacroDefinitionToView(macroDefinition, conversionContext));
            } catch (Exception e) {
                logger.debug("Problem executing proxy for macro '" + macroName + "'", e);
                throw new MacroExecutionException(
                        "Problem executing proxy for macro '" + macroName + "'. Check the log.");
            }
        }

        return body;
    }

    /**
     * Modifies the structure of the HTML document to comply with the Scroll model.
     *
     * @param input the rendered HTML of the expand macro
     * @return the filtered HTML
     */
    private String filterHtml(String input) throws JDOMException, IOException {
        Document doc = TagsoupUtil.getCleanHtmlDoc(new StringReader(input));

        // Each lookup expects its element to exist: the container, then its control and content
        // children, then the title text inside the control.
        Element container = XPathUtil.getElement("//h:div[@class='expand-container']", doc.getRootElement());
        Element controller = XPathUtil.getElement("./h:div[@class='expand-control']", container);
        String controllerId = controller.getAttributeValue("id");
        Element title = XPathUtil.getElement("./h:span[@class='expand-control-text']", controller);
        // Copies the control's id onto the title span, so the id is kept even though the control
        // div itself is not written out.
        title.setAttribute("id", controllerId);

        Element content = XPathUtil.getElement("./h:div[@class='expand-content']", container);

        // Output

        XMLOutputter outputter = new XMLOutputter();

        // The title span is wrapped in a paragraph with the same class and followed by the content
        // div; the container and control wrappers are left out of the output.
        String result = "<p class=\"expand-control-text\">" + outputter.outputString(title) + "</p>" + outputter
                .outputString(content);

        return result;
    }

}
