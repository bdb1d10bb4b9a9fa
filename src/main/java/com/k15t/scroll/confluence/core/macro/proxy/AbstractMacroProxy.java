package com.k15t.scroll.confluence.core.macro.proxy;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.xhtml.MacroManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 *
 * <p>
 * This class represents the abstract structure of a macro proxy. A macro proxy is
 * at a user level transparent and is only used as a intermediate step while exporting
 * a Confluence page. It can alter macro parameters, list macro parameters, alter the
 * macro body and alter the result of a macro transformation. This is useful if we
 * want to substitute certain macro parameters with ones we prefer or if we have to
 * filter out invalid ones. It is also possible to transform a macro result afterwards
 * without having the need to build a complete proxy and all of its macro instances again.
 * </p>
 * <p><b>Processing Chain</b></p>
 * <p>
 * The method used to transform the macro is terminated in several steps. This is done
 * to provide some insight into the individual states and what should really be passed
 * there. It could for example be advisable to only adapt the macro attributes instead
 * of the generated result.
 * </p>
 * <ul>
 * 	<li><code>String macroName = getMacroName();</code> - Retrieves the original name of the macro which it transforms
 * 	<li><code>Macro proxiedMacro = getMacro(macroName);</code> - Returns the original Confluence macro where some of the functionality is delegated to
 * 	<li><code>MacroBody macroBody = handleMacroBody(body);</code> - Adapts and alters the body of the macro
 * 	<li><code>String macroDefaultParameterValue = handleMacroDefaultParameterValue(parameters);</code> - Returns the default parameter value, none by default
 * 	<li><code>Map<String, String> macroParameters = handleMacroParameters(parameters);</code> - Adapts and alters the macro parameters
 * 	<li><code>MacroDefinition macroDefinition = new MacroDefinition(macroName, macroBody, macroDefaultParameterValue, macroParameters);</code> - Creates a macro definition with the processed input
 * 	<li><code>String html = convertMacroToView(macroDefinition, conversionContext);</code> - Converts the macro object to a view which is respresented as a string of the textual body
 * 	<li><code>String result = handleMacroResult(html);</code> - The last chance to adapt the macro result
 * 	<li><code>return result</code> - The macro result is passed back
 * </ul>
 */
public abstract class AbstractMacroProxy implements Macro {

    /** The logger for this class. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** If a macro has been transformed, it will be added as a parameter for further reference. */
    public static final String TRANSFORMED = "scroll-transformed";

    @Autowired
    private XhtmlContent xhtmlContent;

    @Autowired
    @Qualifier("xhtmlMacroManager")
    private MacroManager macroManager;

    /**
     * Get the name of the macro that this proxy represents.
     *
     * @return the macro name
     */
    protected abstract String getMacroName();

    /**
     * Executes the underlying macro but may alter the macro parameters, body and/or result.
     * The macro body will be adopted if necessary, then the macro will be executed as a
     * Confluence macro and the resulting rendered body will be passed to handle its result.
     *
     * @return the transformed macro body
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Fails before any hook runs or any parameter is changed when the macro manager knows no
        // macro by this name.
        String macroName = getMacroName();
        Macro proxiedMacro = getMacro(macroName);

        if (proxiedMacro == null) {
            throw new MacroExecutionException();
        }

        // The body type comes from the proxied macro, so this step looks the macro up again
        // through getBodyType.
        MacroBody macroBody = handleMacroBody(body);
        String macroDefaultParameterValue = handleMacroDefaultParameterValue(parameters);
        // The default hook returns the map it received, so the marker below is then written into
        // the caller's own map.
        Map<String, String> macroParameters = handleMacroParameters(parameters);

        try {
            // The marker is added after handleMacroParameters, so a subclass hook cannot remove
            // it.
            macroParameters.put(TRANSFORMED, "true");

            MacroDefinition macroDefinition = new MacroDefinition(
                    macroName,
                    macroBody,
                    macroDefaultParameterValue,
                    macroParameters);

            String html = convertMacroToView(macroDefinition, conversionContext);
            String result = handleMacroResult(html);

            return result;
        } catch (XhtmlException e) {
            logger.debug("Problem executing proxy for macro '" + macroName + "'");
            throw new MacroExecutionException("Problem executing proxy for macro '" + macroName + "'");
        }
    }

    /**
     * Handles the body as required for a certain proxy by returning a plain or rich MacroBody object.
     *
     * @param body the macro body
     * @return the processed body
     */
    protected MacroBody handleMacroBody(String body) {
        // A null body type, as returned when no macro is found, reaches the
        // UnsupportedOperationException branch, because equals on each constant is false for null.
        Macro.BodyType bodyType = getBodyType();
        if (Macro.BodyType.PLAIN_TEXT.equals(bodyType)) {
            return new PlainTextMacroBody(body);
        } else if (Macro.BodyType.RICH_TEXT.equals(bodyType)) {
            return new RichTextMacroBody(body);
        } else if (Macro.BodyType.NONE.equals(bodyType)) {
            // Macros without a body get a null MacroBody in the definition.
            return null;
        } else {
            throw new UnsupportedOperationException("Unsupported macro body type: " + bodyType);
        }
    }

    /**
     * Determines the default parameter value of the macro. The default implementation
     * provides none.
     *
     * @param parameters the parameters as a key-value map
     * @return the default parameter value, null by default
     */
    protected String handleMacroDefaultParameterValue(Map<String, String> parameters) {
        return null;
    }

    /**
     * Handles parameters as required for a certain proxy. This could be altering, adding
     * and removing macro parameters in order to process them in a different way.
     *
     * @param parameters the parameters as a key-value map
     * @return the same parameter map
     */
    protected Map<String, String> handleMacroParameters(Map<String, String> parameters) {
        return parameters;
    }

    /**
     * The default implementation which transforms a macro into a view. Often not all
     * properties need to be reimplemented but processing the original macro body is
     * essential. This could also be supplemented by replacing dispatcher device types
     * e.g. from an export to a preview depending on the task at hand.
     *
     * @param macroDefinition a following definition of the macro
     * @param conversionContext the context of a conversion
     * @return the converted macro object as a string of a text body
     * @throws XhtmlException caused by underlying conversion
     */
    protected String convertMacroToView(MacroDefinition macroDefinition, ConversionContext conversionContext) throws XhtmlException {
        // Subclasses may override this to render the definition differently; execute calls it only
        // after the marker has been set.
        return xhtmlContent.convertMacroDefinitionToView(macroDefinition, conversionContext);
    }

    /**
     * Handles the result as required by a certain proxy. This could be altering, adding
     * and removing information in order to process them in a different way.
     *
     * @param html the body of the rendered result as a string
     * @return the processed body as a string
     */
    protected String handleMacroResult(String html) {
        return html;
    }


    /**
     * Returns the output of the proxied macro. If a macro does exist, the output type
     * of the macro will be returned and null otherwise.
     *
     * @return the proxied output type or null
     */
    @Override
    public OutputType getOutputType() {
        // Each call looks the macro up in the macro manager again; nothing is cached.
        Macro delegatedMacro = getMacro(getMacroName());
        return delegatedMacro != null ? delegatedMacro.getOutputType() : null;
    }

    /**
     * Returns the body of the proxied macro. If a macro does exist, the body type of the
     * macro will be returned and null otherwise.
     *
     * @return the proxied body type or null
     */
    @Override
    public BodyType getBodyType() {
        // Each call looks the macro up in the macro manager again; nothing is cached.
        Macro delegatedMacro = getMacro(getMacroName());
        return delegatedMacro != null ? delegatedMacro.getBodyType() : null;
    }

    /**
     * Returns the macro registered under the given macro name.
     *
     * @param macroName a macro name
     * @return the macro we are currently interested in, as returned by the macro manager
     */
    protected Macro getMacro(String macroName) {
        // Uses the macro manager injected under the 'xhtmlMacroManager' qualifier.
        Macro macro = macroManager.getMacroByName(macroName);
        return macro;
    }

    /**
     * Removes a key-value pair defined by the macro parameters and a given key. Only
     * if this key exists, the removal process will take place.
     *
     * @param parameters the macro parameters
     * @param key a parameter key
     */
    protected void removeParameter(Map<String, String> parameters, String key) {
        // A null map is ignored instead of raising an exception.
        if (parameters != null && parameters.containsKey(key)) {
            parameters.remove(key);
        }
    }

    /**
     * Adds a key-value pair to the given macro parameters.
     *
     * @param parameters the macro parameters
     * @param key a parameter key
     * @param value a parameter value
     */
    protected void addParameter(Map<String, String> parameters, String key, String value) {
        // A null map is ignored; an existing value under the key is overwritten.
        if (parameters != null) {
            parameters.put(key, value);
        }
    }

}
