/*
 * Read-only flags that tell a SourceRenderer which macro kinds to process.
 */
package com.k15t.scroll.core.source;

public interface SourceRendererContext {

    boolean isProcessChildrenMacros();

    boolean isProcessTocMacros();

    boolean isProcessSectionColumnMacroAsTable();

    boolean isProcessNumberedHeadingsMacros();

}
