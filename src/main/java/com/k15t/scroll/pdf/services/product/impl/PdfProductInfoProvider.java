/*
 * Describes the PDF product to the shared product-info base class with fixed values: the plugin
 * key passed to the parent, the PdfExporter class, the exporter and default template keys, the
 * Bandana key for template settings and the text template descriptor class. The lookup methods
 * ignore their key arguments and always return the same constant.
 */
package com.k15t.scroll.pdf.services.product.impl;

import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.confluence.services.product.impl.AbstractProductInfoProvider;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.template.Template;
import com.k15t.scroll.pdf.services.exporter.impl.PdfExporter;
import com.k15t.scroll.pdf.services.plugins.modules.TextTemplateModuleDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PdfProductInfoProvider extends AbstractProductInfoProvider {

    private static final Class<? extends Exporter> EXPORTER_CLASS = PdfExporter.class;
    private static final String DEFAULT_TEMPLATE_ID = "com.k15t.scroll.scroll-pdf:default-template";
    private static final String PLUGIN_KEY = "com.k15t.scroll.scroll-pdf";
    private static final String EXPORTER_KEY = "com.k15t.scroll.scroll-pdf:pdf-exporter";
    private static final String TEMPLATE_BANDANA_KEY = "scroll.pdf.template-config";
    private static final Class<?> TEMPLATE_MD_CLASS = TextTemplateModuleDescriptor.class;

    public PdfProductInfoProvider() {
        super(PLUGIN_KEY);
    }

    @Override
    public boolean supportsPlainHtmlOutput() {
        return true;
    }

    @Override
    public Class<? extends Exporter> getExporterClass(String exporterKey) {
        return EXPORTER_CLASS;
    }

    @Override
    public String getTemplateBandanaKey() {
        return TEMPLATE_BANDANA_KEY;
    }

    @Override
    public String getExporterKey() {
        return EXPORTER_KEY;
    }

    /**
     * The cast is unchecked because the constant is typed Class<?>, so the caller's chosen C is
     * not verified here; a mismatch only shows up where the class is used.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <C extends TemplateModuleDescriptor<Template>> Class<C> getTemplateModuleDescriptorClass() {
        return (Class<C>) TEMPLATE_MD_CLASS;
    }

    @Override
    public String getDefaultTemplateId(String exporterId) {
        return DEFAULT_TEMPLATE_ID;
    }

    /**
     * Copies the parent's defaults into a new list before appending, so the parent's collection is
     * left untouched; the added key is the plugin key followed by ':heading-unwrap'.
     */
    @Override
    public Collection<String> getDefaultPostProcessorKeys() {
        List<String> result = new ArrayList<>(super.getDefaultPostProcessorKeys());
        result.add(getPluginKey() + ":heading-unwrap");
        return result;
    }

}
