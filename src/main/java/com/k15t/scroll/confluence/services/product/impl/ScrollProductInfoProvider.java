/*
 * Declares the values a Scroll plugin reports about itself: its identity and build metadata, the
 * roots used for i18n keys, packages and paths, and the classes and ids used for exporting and
 * templates. Two lookups take the detected license type, so an implementation can return a
 * different exporter class or default template per license.
 */
package com.k15t.scroll.confluence.services.product.impl;

import com.k15t.scroll.confluence.plugins.modules.TemplateModuleDescriptor;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.template.Template;

import java.util.Collection;

import org.joda.time.DateTime;

/**
 * <p>
 * Provides the product values of a Scroll plugin, such as its key, name,
 * version, build date, exporter and template classes.
 * </p>
 */
public interface ScrollProductInfoProvider {

    String getPluginKey();

    String getShortPluginKey();

    String getPluginName();

    String getPluginWebsite();

    DateTime getBuildDate();

    String getPluginVersion();

    Class<? extends Exporter> getExporterClass(String detectedLicenseType);
    
    String getI18nKeyPrefix();
    
    String getBasePackage();

    String getBasePath();
    
    String getTemplateBandanaKey();
    
    String getExporterKey();

    <C extends TemplateModuleDescriptor<Template>> Class<C> getTemplateModuleDescriptorClass();

    String getDefaultTemplateId(String detectedLicenseType);

    String getDefaultVelocityTemplatePath();

    boolean supportsPlainHtmlOutput();

    Collection<String> getDefaultPostProcessorKeys();
    
}
