package com.k15t.scroll.confluence.model.exportscheme;

/**
 * Names an export scheme for listings: its id, name and description, without the scheme's parts.
 */
public class ExportSchemeDescriptor {

    private final String id;

    private final String name;

    private final String description;

    public ExportSchemeDescriptor(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }
}
