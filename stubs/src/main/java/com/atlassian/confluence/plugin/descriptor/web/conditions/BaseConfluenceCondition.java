// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.util.Map;

/** Decides whether a web item is shown; the host passes the context under "webInterfaceContext". */
public abstract class BaseConfluenceCondition {

    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay((WebInterfaceContext) context.get("webInterfaceContext"));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
