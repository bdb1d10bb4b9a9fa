/*
 * Turns a logo replacement into an inline image of a space's logo, with an optional height and
 * width parsed from the replacement expression. Subclasses choose the space, which may be null.
 * The logo helper resolves the resource from the space key, and a missing logo yields empty text
 * instead of an error.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.spaces.Space;
import com.k15t.scroll.confluence.services.exporter.impl.ConfluenceLogoHelper;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.image.InlineImage;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLogoReplacement extends AbstractReplacement {

    @Autowired
    private ConfluenceLogoHelper confluenceLogoHelper;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        Integer height = null;
        Integer width = null;

        // Only the text between the first "(" and the next ")" is read. Example: an expression
        // ending in (40,60) gives height 40 and width 60. With no parentheses, or a null
        // expression, both stay null.
        String expression = (String) params.get("expression");
        String parameters = StringUtils.substringBetween(expression, "(", ")");
        if (StringUtils.isNotEmpty(parameters)) {
            // Exactly two values are needed. "(40)" and "(40,60,80)" are rejected, and so is
            // "(40,)", because split drops the trailing empty part.
            String[] parameterArray = parameters.split(",");
            if (parameterArray == null || parameterArray.length != 2) {
                throw new ReplacementException("The registered replacement was invoked with an illegal argument: " +
                        "'" + expression + "'");
            }
            try {
                // parseInt does not trim, so "(40, 60)" fails on " 60" and is reported as an
                // illegal argument.
                height = Integer.parseInt(parameterArray[0]);
                width = Integer.parseInt(parameterArray[1]);
            } catch (NumberFormatException e) {
                throw new ReplacementException("The registered replacement was invoked with an illegal argument: " +
                        "'" + expression + "'", e);
            }
        }
        return getSpaceLogo(context, height, width);
    }

    /**
     * A null resource becomes empty text, so the replacement disappears from the output instead of
     * failing.
     */
    private Element getSpaceLogo(ReplacementContext context, Integer height, Integer width) throws ReplacementException {
        Space space = getSpace(context);
        Resource resource = getLogoResource(space);
        if (resource != null) {
            return new InlineImage(resource, height, width);
        }

        return new SimpleText("");
    }

    private Resource getLogoResource(Space space) {
        // A null space sends a null key to the helper.
        return confluenceLogoHelper.getLogoResource(space != null ? space.getKey() : null);
    }

    protected abstract Space getSpace(ReplacementContext context);

}
