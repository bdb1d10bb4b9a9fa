/*
 * Block-level error element carrying reporter, initials and message, all passed unchanged to
 * ErrorElement.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.ErrorElement;

public class BlockError extends ErrorElement {

    public BlockError(String reporter, String reporterInitials, String message) {
        super(reporter, reporterInitials, message);
    }

}
