/*
 * Returns the version number of the page handed in by the base class as plain text, so version 7
 * becomes "7".
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("UnusedDeclaration")
public class PageVersionReplacement extends AbstractPagePropertyReplacement {

    @Override
    protected Element getCacheableElement(final AbstractPage page, Map<String, Object> params, ReplacementContext context)
            throws ReplacementException {

        String expression = (String) params.get("expression");
        // Any non-empty argument is an error; null or empty expressions pass.
        if (StringUtils.isNotEmpty(expression)) {
            throw new ReplacementException("The registered replacement was invoked with an illegal argument: '"
                    + expression + "'");
        }

        return new SimpleText(Integer.toString(page.getVersion()));
    }
}
