/*
 * Mutable BuilderConfig holding the switches that page building reads: heading promotion, plain
 * HTML elements, four macro flags and the list of enabled post-processors. A new instance starts
 * with heading promotion on, plain HTML elements off, an empty post-processor list and every macro
 * flag false. The copy constructor takes over all seven settings from another config, so the new
 * instance can be changed without touching the original flags. Setters store values as given, and
 * only the post-processor setter checks its argument.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.extension.postprocessor.PostProcessor;

import java.util.ArrayList;
import java.util.List;

public class DefaultBuilderConfig implements BuilderConfig {

    /**
     * PageBuilder.build promotes the title of a lone trailing section to the page title only while
     * this is true.
     */
    private boolean headingPromotionEnabled = true;
    private boolean enablePlainHtmlElements = false;
    /**
     * Starts empty rather than null, so PageBuilder.build can loop over it at once and a default
     * config runs no post-processors.
     */
    private List<PostProcessor> enabledPostprocessors = new ArrayList<PostProcessor>();
    private boolean processChildrenMacros;
    private boolean processTocMacros;
    private boolean processSectionColumnMacroAsTable;
    private boolean processNumberedHeadingsMacros;


    public DefaultBuilderConfig() {
    }

    /**
     * The argument must be non-null, because it is dereferenced on the first line.
     */
    public DefaultBuilderConfig(BuilderConfig builderConfig) {
        this.headingPromotionEnabled = builderConfig.isHeadingPromotionEnabled();
        this.enablePlainHtmlElements = builderConfig.isEnablePlainHtmlElements();
        // Stores a copy of the returned list, so the two configs do not share one list.
        List<PostProcessor> postprocessors = builderConfig.getEnabledPostprocessors();
        // A null list from the other config stays null here, although setEnabledPostprocessors
        // refuses null.
        this.enabledPostprocessors = (postprocessors == null) ? null : new ArrayList<PostProcessor>(postprocessors);

        this.processChildrenMacros = builderConfig.isProcessChildrenMacros();
        this.processTocMacros = builderConfig.isProcessTocMacros();
        this.processSectionColumnMacroAsTable = builderConfig.isProcessSectionColumnMacroAsTable();
        this.processNumberedHeadingsMacros = builderConfig.isProcessNumberedHeadingsMacros();
    }

    public boolean isProcessChildrenMacros() {
        return processChildrenMacros;
    }

    public void setProcessChildrenMacros(boolean processChildrenMacros) {
        this.processChildrenMacros = processChildrenMacros;
    }

    public boolean isProcessTocMacros() {
        return processTocMacros;
    }

    public void setProcessTocMacros(boolean processTocMacros) {
        this.processTocMacros = processTocMacros;
    }

    public boolean isProcessSectionColumnMacroAsTable() {
        return processSectionColumnMacroAsTable;
    }

    public void setProcessSectionColumnMacroAsTable(boolean processSectionColumnMacroAsTable) {
        this.processSectionColumnMacroAsTable = processSectionColumnMacroAsTable;
    }

    public boolean isProcessNumberedHeadingsMacros() {
        return processNumberedHeadingsMacros;
    }

    public void setProcessNumberedHeadingsMacros(boolean processNumberedHeadingsMacros) {
        this.processNumberedHeadingsMacros = processNumberedHeadingsMacros;
    }

    public boolean isHeadingPromotionEnabled() {
        return headingPromotionEnabled;
    }

    public void setHeadingPromotionEnabled(boolean headingPromotionEnabled) {
        this.headingPromotionEnabled = headingPromotionEnabled;
    }

    /**
     * Returns the held list itself, so changes made through it affect this config;
     * PageBuilder.build runs these post-processors in list order after the page hierarchy is
     * complete.
     */
    public List<PostProcessor> getEnabledPostprocessors() {
        return enabledPostprocessors;
    }

    /**
     * Keeps the caller's list without copying, so later changes by the caller show through.
     */
    public void setEnabledPostprocessors(List<PostProcessor> enabledPostprocessors) {
        if (enabledPostprocessors == null) {
            throw new IllegalArgumentException("Enabled postprocessors may not be null.");
        }
        this.enabledPostprocessors = enabledPostprocessors;
    }

    public boolean isEnablePlainHtmlElements() {
        return enablePlainHtmlElements;
    }

    public void setEnablePlainHtmlElements(boolean enablePlainHtmlElements) {
        this.enablePlainHtmlElements = enablePlainHtmlElements;
    }
}
