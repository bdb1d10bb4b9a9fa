/*
 * Converts export schemes between the domain model and their JAXB transfer classes in both
 * directions; only the inbound direction can fail with DomainObjectCreateException, while the
 * outbound methods declare no checked exception.
 */
package com.k15t.scroll.confluence.services.domain;

import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbPageSelectionStrategy;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

public interface DomainObjectFactory {


    ExportScheme createExportScheme(JaxbExportScheme es) throws DomainObjectCreateException;


    JaxbExportScheme createJaxbExportScheme(ExportScheme exportScheme);


    JaxbPageSelectionStrategy createJaxbPageSelectionStrategy(PageSelectionStrategy exportComponent);


}
