package com.k15t.scroll.confluence.core.context;

import com.k15t.scroll.confluence.integration.versions.Language;
import com.k15t.scroll.confluence.integration.versions.Variant;
import com.k15t.scroll.confluence.integration.versions.Version;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.core.context.ScrollProcessingContext;

/**
 * Confluence-specific context that is available during processing of Scroll tasks and source trees in order to carry
 * additional information.
 */
public interface ConfluenceScrollProcessingContext extends ScrollProcessingContext {

    /**
     * @return Connection scheme, that is guaranteed to be always available.
     */
    String getInternalConnectionScheme();

    /**
     * @return Dynamic context information for tasks processed by Scroll Versions. Normally <code>null</code> for simple
     * Scroll tasks.
     */
    Version getScrollVersionsVersion();

    /**
     * @return Dynamic context information for tasks processed by Scroll Versions. Normally <code>null</code> for simple
     * Scroll tasks.
     */
    Variant getScrollVersionsVariant();

    /**
     * @return Dynamic context information for tasks processed by Scroll Versions. Normally <code>null</code> for simple
     * Scroll tasks.
     */
    Language getScrollVersionsLanguage();

    /**
     * @return Provide a TaskStatus object for further information on the task status
     */
    TaskStatus getTaskStatus();

    /**
     * @return Get the Export scheme for this Scroll
     */
    ExportScheme getExportScheme();

}
