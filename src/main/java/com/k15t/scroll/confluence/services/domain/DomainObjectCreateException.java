/*
 * Checked exception signalling that a domain object could not be built from its transfer form; the
 * constructors mirror those of Exception so callers can wrap the underlying cause.
 */
package com.k15t.scroll.confluence.services.domain;

public class DomainObjectCreateException extends Exception {


    private static final long serialVersionUID = 881731636880078927L;


    public DomainObjectCreateException() {
        super();
    }


    public DomainObjectCreateException(String message, Throwable cause) {
        super(message, cause);
    }


    public DomainObjectCreateException(String message) {
        super(message);
    }


    public DomainObjectCreateException(Throwable cause) {
        super(cause);
    }


}
