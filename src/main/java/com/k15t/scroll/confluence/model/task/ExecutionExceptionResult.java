/*
 * Task result that wraps an exception, so a failure can be returned instead of thrown.
 */
package com.k15t.scroll.confluence.model.task;

public class ExecutionExceptionResult implements AsyncTaskResult {

	private final Exception exception;

	public ExecutionExceptionResult(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

}
