package com.k15t.scroll.text.exporter;

import com.k15t.scroll.core.exporter.ExportContext;

import java.util.Map;

/**
 * renderReplacedElement requires this context type to render included pages.
 */
public interface TextExportContext extends ExportContext {
    /**
     * The default velocity context handed through to renderers.
     */
    public Map<String, Object> getDefaultVelocityContextForRenderer();
}
