// Stand-in for the host's (Confluence's) API: the failure of an XHTML macro.
package com.atlassian.confluence.macro;

/**
 * Thrown by a macro that cannot be executed.
 */
public class MacroExecutionException extends Exception {

    public MacroExecutionException() {
    }

    public MacroExecutionException(String message) {
        super(message);
    }

    public MacroExecutionException(Throwable cause) {
        super(cause);
    }

    public MacroExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
