// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.servlet.ResourceUrlParser.
package com.atlassian.plugin.servlet;

import java.util.regex.Pattern;

/** Recognises plugin resource URLs of the form {@code .../<prefix>/<pluginKey[:moduleKey]>/<resourceName>}. */
public class ResourceUrlParser {

    private final Pattern pattern;

    public ResourceUrlParser(String resourcePathPrefix) {
        this.pattern = Pattern.compile(".*/" + Pattern.quote(resourcePathPrefix) + "/[^/]+/.+");
    }

    public boolean matches(String resourceUrl) {
        return pattern.matcher(resourceUrl).matches();
    }
}
