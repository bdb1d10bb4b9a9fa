/*
 * Formats dates for Confluence date replacements through the shared helper, which uses the
 * logged-in user's preferences or else the global format. Subclasses only pick the date.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.k15t.scroll.core.extension.replacement.AbstractDateReplacement;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractConfluenceDateReplacement extends AbstractDateReplacement {

    @Autowired
    private ConfluenceReplacementHelper confluenceReplacementHelper;

    @Override
    public String getDefaultFormattedDate(Date date) {
        return confluenceReplacementHelper.getDefaultFormattedDate(date);
    }
}
