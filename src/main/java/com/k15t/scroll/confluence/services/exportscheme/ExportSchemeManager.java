/*
 * Declares the export scheme operations: listing descriptors by space key and scheme key, getting
 * bundled descriptors, and loading, storing, updating and deleting a scheme by key; each writing
 * operation declares SecurityException and IllegalArgumentException.
 */
package com.k15t.scroll.confluence.services.exportscheme;

import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.exportscheme.ExportSchemeDescriptor;

import java.io.IOException;
import java.util.List;

public interface ExportSchemeManager {

    List<ExportSchemeDescriptor> listExportSchemes(String spaceKey, String exportSchemeKey) throws IOException;

    List<ExportSchemeDescriptor> getBundledExportSchemeDescriptors();

    ExportScheme getExportScheme(String exportSchemeKey) throws IllegalArgumentException, IOException;

    String storeNewExportScheme(String spaceKey, ExportScheme exportSchemeDefinition) throws SecurityException, IllegalArgumentException;

    void updateExportScheme(ExportScheme exportScheme) throws SecurityException, IllegalArgumentException, UnsupportedOperationException;

    void deleteExportScheme(String exportSchemeKey) throws SecurityException, IllegalArgumentException;

}
