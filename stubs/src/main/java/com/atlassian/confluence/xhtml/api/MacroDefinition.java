// Stand-in for the host's (Confluence's) API: a macro found in storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A macro: its name, body, default parameter and named parameters.
 */
public class MacroDefinition {

    private String name;
    private final MacroBody body;
    private final String defaultParameterValue;
    private Map<String, String> parameters;

    public MacroDefinition(String name, MacroBody body, String defaultParameterValue, Map<String, String> parameters) {
        this.name = name;
        this.body = body;
        this.defaultParameterValue = defaultParameterValue;
        this.parameters = parameters != null ? parameters : new LinkedHashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MacroBody getBody() {
        return body;
    }

    /**
     * @return the body in storage format (the text of a plain-text body), or "" for a macro without body
     */
    public String getBodyText() {
        if (body == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try {
            body.getStorageBodyStream().writeTo(writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    public String getDefaultParameterValue() {
        return defaultParameterValue;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
