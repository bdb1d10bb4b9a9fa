/*
 * Holds the Confluence-specific values of a processing run as plain mutable fields on top of the
 * base Scroll context. Whoever builds the context fills the fields through the setters, and
 * processing code then reads them through the interface getters. Nothing is checked or copied, and
 * every field stays null until its setter runs.
 */
package com.k15t.scroll.confluence.core.context;

import com.k15t.scroll.confluence.integration.versions.Language;
import com.k15t.scroll.confluence.integration.versions.Variant;
import com.k15t.scroll.confluence.integration.versions.Version;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.core.context.DefaultScrollProcessingContext;

/**
 * Default implementation of a confluence specific Scroll processing context.
 */
public class DefaultConfluenceScrollProcessingContext extends DefaultScrollProcessingContext
        implements ConfluenceScrollProcessingContext {

    /**
     * Null until set, even though the interface promises it is always available. The code that
     * builds the context must set it.
     */
    private String internalConnectionScheme;
    /**
     * The version, variant and language fields are stored as given; null is accepted and kept.
     */
    private Version scrollVersionsVersion;
    private Variant scrollVersionsVariant;
    private Language scrollVersionsLanguage;
    private TaskStatus taskStatus;
    /**
     * Replacements such as the workflow state one call isExportAdhocPublishedOnly on this without
     * a null check. It must be set before those replacements run.
     */
    private ExportScheme exportScheme;

    @Override
    public String getInternalConnectionScheme() {
        return internalConnectionScheme;
    }

    public void setInternalConnectionScheme(String internalConnectionScheme) {
        this.internalConnectionScheme = internalConnectionScheme;
    }

    @Override
    public Version getScrollVersionsVersion() {
        return scrollVersionsVersion;
    }

    public void setScrollVersionsVersion(Version scrollVersionsVersion) {
        this.scrollVersionsVersion = scrollVersionsVersion;
    }

    @Override
    public Variant getScrollVersionsVariant() {
        return scrollVersionsVariant;
    }

    public void setScrollVersionsVariant(Variant scrollVersionsVariant) {
        this.scrollVersionsVariant = scrollVersionsVariant;
    }

    @Override
    public Language getScrollVersionsLanguage() {
        return scrollVersionsLanguage;
    }

    public void setScrollVersionsLanguage(Language scrollVersionsLanguage) {
        this.scrollVersionsLanguage = scrollVersionsLanguage;
    }

    @Override
    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    @Override
    public ExportScheme getExportScheme() {
        return exportScheme;
    }

    public void setExportScheme(ExportScheme exportScheme) {
        this.exportScheme = exportScheme;
    }

}
