/*
 * Checked exception for a system state that fails a check; its four constructors mirror those of
 * Exception, taking an optional message and cause.
 */
package com.k15t.scroll.confluence.services.system;

public class IllegalSystemStateException extends Exception {

    public IllegalSystemStateException() {
    }

    public IllegalSystemStateException(String s) {
        super(s);
    }

    public IllegalSystemStateException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public IllegalSystemStateException(Throwable throwable) {
        super(throwable);
    }
}
