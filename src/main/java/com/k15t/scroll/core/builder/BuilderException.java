package com.k15t.scroll.core.builder;

/**
 * A {@link BuilderException} is thrown whenever something goes wrong during building the internal model (mainly in the
 * {@link com.k15t.scroll.core.builder.AbstractBuilder}).
 */
public class BuilderException extends Exception {

    private Object[] additionalObject = null;


    /**
     * @deprecated do not use it manually
     */
    @Deprecated
    public BuilderException() {
    }


    /**
     * The key doubles as the exception message and as the i18n lookup key.
     */
    public BuilderException(String key) {
        super(key);
    }


    public BuilderException(String key, Throwable rootCause) {
        super(key, rootCause);
    }


    public BuilderException(String key, Object[] additionalInfo, Throwable rootCause) {
        super(key, rootCause);
        this.additionalObject = additionalInfo;
    }


    public BuilderException(String key, Object[] additionalInfo) {
        super(key);
        this.additionalObject = additionalInfo;
    }


    public Object[] getI18nInfo() {
        // Never returns null; without extra info it returns an empty array for message formatting.
        return (this.additionalObject != null) ? this.additionalObject : new Object[]{};
    }
}
