/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package com.k15t.scroll.confluence.model.export;

public class ExportInterruptedException extends RuntimeException {

	public ExportInterruptedException() {
	}
}
