package com.k15t.scroll.confluence.web.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB wrapper for a message shown to the user, e.g. the body of a REST error response.
 */
@XmlRootElement(name = "JaxbMessage")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbMessage {

    /**
     * How serious a message is.
     */
    public enum Severity {
        Error, Warning, Info
    }

    @XmlElement
    public String message;
    @XmlElement
    public Severity severity;

    /**
     * For JAXB.
     */
    public JaxbMessage() {
    }

    public JaxbMessage(String message, Severity severity) {
        this.message = message;
        this.severity = severity;
    }

    /**
     * An error message from the exception's message, or from its class name when it has none.
     */
    public JaxbMessage(Throwable cause) {
        this(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName(), Severity.Error);
    }
}
