/*
 * Returns the display title of the export's source tree as plain text and accepts no argument.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("UnusedDeclaration")
public class PageTitleReplacement extends AbstractReplacement {

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        String expression = (String) params.get("expression");
        // Any non-empty expression is rejected with the offending text in the message; null and ""
        // both pass.
        if (StringUtils.isNotEmpty(expression)) {
            throw new ReplacementException("The registered replacement was invoked with an illegal argument: '"
                    + expression + "'");
        }

        // The title comes from the source tree in the processing context, not from a page lookup.
        Source source = context.getScrollProcessingContext().getSourceTree();
        return new SimpleText(source.getDisplayTitle());
    }
}
