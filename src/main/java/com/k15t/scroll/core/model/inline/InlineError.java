/*
 * Inline variant of ErrorElement that passes reporter, initials and message straight through.
 */
package com.k15t.scroll.core.model.inline;

import com.k15t.scroll.core.model.ErrorElement;

public class InlineError extends ErrorElement {

    public InlineError(String reporter, String reporterInitials, String message) {
        super(reporter, reporterInitials, message);
    }
}
