/*
 * Checked exception with a message and optional cause; checkLicense throws it with localized text
 * for the user.
 */
package com.k15t.scroll.confluence.license;

public class LicenseProblemException extends Exception {

    public LicenseProblemException(String message) {
        super(message);
    }

    public LicenseProblemException(String message, Throwable cause) {
        super(message, cause);
    }
}
