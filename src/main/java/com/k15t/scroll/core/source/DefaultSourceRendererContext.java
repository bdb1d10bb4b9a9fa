/*
 * Holds four fixed flags that tell a SourceRenderer which macro kinds to process while rendering a
 * source. The constructor sets all four final fields once, so an instance cannot change
 * afterwards, and each getter returns its field unchanged.
 */
package com.k15t.scroll.core.source;

public class DefaultSourceRendererContext implements SourceRendererContext {

    private final boolean processChildrenMacros;

    private final boolean processTocMacros;

    private final boolean processSectionColumnMacroAsTable;

    private final boolean processNumberedHeadingsMacros;

    /**
     * All four parameters are plain booleans in the same order as the fields, so a swapped
     * argument compiles without error; callers must keep this exact order.
     */
    public DefaultSourceRendererContext(boolean processChildrenMacros,
        boolean processTocMacros,
        boolean processSectionColumnMacroAsTable,
        boolean processNumberedHeadingsMacros) {
        this.processChildrenMacros = processChildrenMacros;
        this.processTocMacros = processTocMacros;
        this.processSectionColumnMacroAsTable = processSectionColumnMacroAsTable;
        this.processNumberedHeadingsMacros = processNumberedHeadingsMacros;
    }

    @Override
    public boolean isProcessChildrenMacros() {
        return this.processChildrenMacros;
    }

    @Override
    public boolean isProcessTocMacros() {
        return this.processTocMacros;
    }

    @Override
    public boolean isProcessSectionColumnMacroAsTable() {
        return this.processSectionColumnMacroAsTable;
    }

    @Override
    public boolean isProcessNumberedHeadingsMacros() {
        return this.processNumberedHeadingsMacros;
    }

}
