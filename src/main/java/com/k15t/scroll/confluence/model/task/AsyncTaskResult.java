/*
 * Marker type for values returned by asynchronous tasks; it declares no methods.
 */
package com.k15t.scroll.confluence.model.task;

public interface AsyncTaskResult {


}
