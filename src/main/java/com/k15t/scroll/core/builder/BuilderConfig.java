package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.extension.postprocessor.PostProcessor;

import java.util.List;

/**
 * Configures several customizable steps of a {@link PageBuilder}.
 */
public interface BuilderConfig {

    /**
     * Returns whether or not to process the children macro (i.e. expand it inline).
     *
     * @return to process the macro
     */
    public boolean isProcessChildrenMacros();


    /**
     * Returns whether or not to process the TOC macro (i.e. expand it inline).
     *
     * @return to process the macro
     */
    public boolean isProcessTocMacros();


    /**
     * Returns whether or not to process the section macro as a table.
     *
     * @return to process the macro as table or <code>false</code> to skip it.
     */
    public boolean isProcessSectionColumnMacroAsTable();


    /**
     * Returns whether or not to process the numbered headings macro.
     *
     * @return to process the macro
     */
    public boolean isProcessNumberedHeadingsMacros();


    /**
     * Returns whether or not the document shall be structured with headings.
     *
     * @return <code>true</code> if heading should be promoted to parts, chapter and/or sections.
     */
    public boolean isHeadingPromotionEnabled();


    /**
     * @return the list of the enabled post-processors.
     */
    public List<PostProcessor> getEnabledPostprocessors();


    /**
     * Whether plain HTML elements, like paragraphs, blockquotes or bulleted lists, shall be recognized and processed.
     *
     * @return <code>true</code> when support for plain HTML elements is enabled, else <code>false</code>.
     */
    public boolean isEnablePlainHtmlElements();
}
