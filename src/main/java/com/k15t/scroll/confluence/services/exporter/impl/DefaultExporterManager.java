/*
 * Builds a fresh Exporter for a key: the product info provider maps the key to a class, Spring's
 * bean factory instantiates and autowires that class, and the key is stored on the exporter as its
 * type identifier.
 */
package com.k15t.scroll.confluence.services.exporter.impl;

import com.k15t.scroll.confluence.services.exporter.ExporterManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.extension.exporter.Exporter;
import com.k15t.scroll.core.extension.exporter.ExporterException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultExporterManager implements ExporterManager {

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private AutowireCapableBeanFactory autowireCapableBeanFactory;

    @Override
    public Exporter getExporter(String exporterKey, PageBuilder pageBuilder) throws ExporterException {
        // Each call yields a new autowired instance, so an exporter is not shared between callers.
        Exporter exporter =
                autowireCapableBeanFactory.createBean(scrollProductInfoProvider.getExporterClass(exporterKey));
        // A null bean is reported as ExporterException naming the requested key.
        if (exporter == null) {
            throw new ExporterException("No exporter of type '" + exporterKey + "' found.");
        }
        exporter.setTypeIdentifier(exporterKey);

        return exporter;
    }


}
