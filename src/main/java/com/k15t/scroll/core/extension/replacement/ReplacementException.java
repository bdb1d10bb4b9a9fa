/*
 * Both constructors hand their text, and optionally a cause, straight to ExporterException;
 * callers here pass a readable message as that text.
 */
package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.extension.exporter.ExporterException;

public class ReplacementException extends ExporterException {

    public ReplacementException(String key, Throwable rootCause) {
        super(key, rootCause);
    }

    public ReplacementException(String key) {
        super(key);
    }
}
