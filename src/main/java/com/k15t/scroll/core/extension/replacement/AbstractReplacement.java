/*
 * Base for replacements that keeps the type identifier and page builder passed in through its
 * setters, and by default reports no configuration properties.
 */
package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.builder.PageBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReplacement implements Replacement {

    private String typeIdentifier;

    protected PageBuilder pageBuilder;

    @Override
    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    @Override
    public void setTypeIdentifier(String typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    @Override
    public List<String> getConfigurationProperties() {
        // Returns a new empty list on every call, so a caller adding to it changes nothing here.
        return new ArrayList<>(0);
    }

    @Override
    public void setPageBuilder(PageBuilder pageBuilder) {
        this.pageBuilder = pageBuilder;
    }
}
