// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.elements.ResourceDescriptor.
package com.atlassian.plugin.elements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/** One {@code <resource type name location>} element with its {@code <param name value>} children. */
public class ResourceDescriptor {

    private final String type;
    private final String name;
    private final String location;
    private final Map<String, String> parameters;

    public ResourceDescriptor(Element element) {
        this.type = element.attributeValue("type");
        this.name = element.attributeValue("name");
        this.location = element.attributeValue("location");
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Object child : element.elements("param")) {
            Element param = (Element) child;
            parameters.put(param.attributeValue("name"), param.attributeValue("value", param.getTextTrim()));
        }
        this.parameters = Collections.unmodifiableMap(parameters);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
