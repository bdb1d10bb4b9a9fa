package com.k15t.scroll.core.extension.exporter;

/**
 * The message is an i18n key rather than display text. The extra objects are parameters for
 * formatting that message.
 */
public class ExporterException extends Exception {

    /**
     * Contains all parameter to pass them to message formatter
     */
    private Object[] additionalObject = null;

    /**
     * Use the constructor ExporterException(String key) with the key to your i18n message instead.
     */
    @Deprecated
    public ExporterException() {
        super();
    }

    public ExporterException(String key) {
        super(key);
    }

    public ExporterException(String key, Throwable rootCause) {
        super(key, rootCause);
    }

    public ExporterException(String key, Object[] additionalInfo, Throwable rootCause) {
        super(key, rootCause);
        // The given array is kept as is, not copied.
        this.additionalObject = additionalInfo;
    }

    public ExporterException(String key, Object[] additionalInfo) {
        super(key);
        this.additionalObject = additionalInfo;
    }

    /**
     * Use the constructor ExporterException(String key) with the key to your i18n message instead.
     *
     * @param rootCause the exception cause.
     */
    @Deprecated
    public ExporterException(Throwable rootCause) {
        super(rootCause);
    }

    public Object[] getI18nInfo() {
        // Never returns null. With no parameters given, it returns a new empty array.
        return (additionalObject != null) ? additionalObject : new Object[0];
    }
}
