// Stand-in for the host's (Confluence's) API: the failure of a wiki macro.
package com.atlassian.renderer.v2.macro;

/**
 * Thrown by a wiki macro that cannot be executed.
 */
public class MacroException extends Exception {

    public MacroException(String message) {
        super(message);
    }

    public MacroException(Throwable cause) {
        super(cause);
    }
}
