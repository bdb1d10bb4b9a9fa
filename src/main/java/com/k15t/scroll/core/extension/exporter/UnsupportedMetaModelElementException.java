package com.k15t.scroll.core.extension.exporter;

/**
 * Raised for a model element an exporter cannot output. It is an ExporterException, so handlers
 * for that type also catch it, and its message is likewise an i18n key.
 */
public class UnsupportedMetaModelElementException extends ExporterException {
    /**
     * Use the constructor UnsupportedMetaModelElementException(String key) with the key to your i18n message instead.
     */
    @Deprecated
    public UnsupportedMetaModelElementException() {
        super();
    }

    public UnsupportedMetaModelElementException(String key) {
        super(key);
    }

    public UnsupportedMetaModelElementException(String key, Throwable rootCause) {
        super(key, rootCause);
    }

    public UnsupportedMetaModelElementException(String key, Object[] additionalInfo, Throwable rootCause) {
        super(key, additionalInfo, rootCause);
    }

    public UnsupportedMetaModelElementException(String key, Object[] additionalInfo) {
        super(key, additionalInfo);
    }

    /**
     * Use the constructor UnsupportedMetaModelElementException(String key) with the key to your i18n message instead.
     *
     * @param rootCause the exception cause.
     */
    @Deprecated
    public UnsupportedMetaModelElementException(Throwable rootCause) {
        super(rootCause);
    }
}
