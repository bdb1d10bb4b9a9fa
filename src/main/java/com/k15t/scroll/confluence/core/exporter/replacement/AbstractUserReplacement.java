/*
 * Replaces a user expression with text about a user that subclasses supply. The expression
 * argument picks the field: empty gives the full name, and "name", "email" or "fullName" pick that
 * property. Any other value raises a ReplacementException.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUserReplacement extends AbstractReplacement {

    @Autowired
    private UserAccessor userAccessor;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        // Null params are treated like an empty expression, so the result is the full name.
        if (params != null) {
            return new SimpleText(this.getReplacementString((String) params.get("expression"), this.getUser(context)));
        } else {
            return new SimpleText(this.getReplacementString(null, this.getUser(context)));
        }
    }

    /**
     * May return null, which yields "anonymous".
     */
    protected abstract User getUser(ReplacementContext context) throws ReplacementException;

    private String getReplacementString(String expression, User user) throws ReplacementException {
        // The null-user check comes first, so an anonymous user gets "anonymous" even for an
        // expression that would otherwise be rejected.
        if (user == null) {
            return "anonymous";
        }

        if (StringUtils.isEmpty(expression)) {
            return user.getFullName();
        } else if ("name".equals(expression)) {
            return user.getName();
        } else if ("email".equals(expression)) {
            return user.getEmail();
        } else if ("fullName".equals(expression)) {
            return user.getFullName();
        } else {
            throw new ReplacementException("The registered replacement was invoked with an illegal argument: " +
                    "'" + expression + "'");
        }
    }

}
