/*
 * Exposes the export scheme settings of template modules by reading named entries from the
 * descriptor's params map. There are two parallel sets of keys, one for a primary and one for a
 * secondary export scheme. Each set has an id, a name key, a description key and a page selection
 * strategy key. Unlike BaseModuleDescriptor, it parses no properties, weight or config template.
 */
package com.k15t.scroll.confluence.plugins.modules;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.k15t.scroll.core.extension.template.Template;

public abstract class TemplateModuleDescriptor<T extends Template> extends AbstractModuleDescriptor<T> {

    /**
     * These constants are the exact param names that are looked up, so renaming one changes which
     * param a getter reads.
     */
    public static final String PARAM_EXPORT_SCHEME_ID = "exportSchemeId";
    public static final String PARAM_EXPORT_SCHEME_NAME_KEY = "exportSchemeNameKey";
    public static final String PARAM_EXPORT_SCHEME_DESC_KEY = "exportSchemeDescKey";
    public static final String PARAM_EXPORT_SCHEME_PAGE_SELECTION_STRATEGY_KEY = "exportSchemePageSelectionStategyKey";

    public static final String PARAM_SECONDARY_EXPORT_SCHEME_ID = "secondaryExportSchemeId";
    public static final String PARAM_SECONDARY_EXPORT_SCHEME_NAME_KEY = "secondaryExportSchemeNameKey";
    public static final String PARAM_SECONDARY_EXPORT_SCHEME_DESC_KEY = "secondaryExportSchemeDescKey";
    public static final String PARAM_SECONDARY_EXPORT_SCHEME_PAGE_SELECTION_STRATEGY_KEY =
            "secondaryExportSchemePageSelectionStategyKey";

    public TemplateModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    public String getExportSchemeId() {
        // This is a plain map lookup, so an absent param yields null.
        return getParams().get(PARAM_EXPORT_SCHEME_ID);
    }

    public String getExportSchemeNameKey() {
        return getParams().get(PARAM_EXPORT_SCHEME_NAME_KEY);
    }

    public String getExportSchemeDescKey() {
        return getParams().get(PARAM_EXPORT_SCHEME_DESC_KEY);
    }

    public String getExportSchemePageSelectionStategyKey() {
        return getParams().get(PARAM_EXPORT_SCHEME_PAGE_SELECTION_STRATEGY_KEY);
    }

    public String getSecondaryExportSchemeId() {
        // The secondary getters mirror the primary ones and read separate keys, so either set can
        // be present without the other.
        return getParams().get(PARAM_SECONDARY_EXPORT_SCHEME_ID);
    }

    public String getSecondaryExportSchemeNameKey() {
        return getParams().get(PARAM_SECONDARY_EXPORT_SCHEME_NAME_KEY);
    }

    public String getSecondaryExportSchemeDescKey() {
        return getParams().get(PARAM_SECONDARY_EXPORT_SCHEME_DESC_KEY);
    }

    public String getSecondaryExportSchemePageSelectionStategyKey() {
        return getParams().get(PARAM_SECONDARY_EXPORT_SCHEME_PAGE_SELECTION_STRATEGY_KEY);
    }
}
