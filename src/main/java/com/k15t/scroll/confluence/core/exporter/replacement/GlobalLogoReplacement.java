/*
 * Renders the logo with no space, so the base class passes a null space key to the logo helper.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.spaces.Space;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;

public class GlobalLogoReplacement extends AbstractLogoReplacement {

    @Override
    protected Space getSpace(ReplacementContext context) {
        return null;
    }

}
