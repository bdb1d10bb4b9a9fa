/*
 * Supplies the moment of each call as the date. Formatting comes from the Confluence date base
 * class.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;

import java.util.Date;

public class CurrentDateReplacement extends AbstractConfluenceDateReplacement {


    @Override
    public Date getDate(ReplacementContext replacementContext) throws ReplacementException {
        return new Date();
    }
}
