package com.k15t.scroll.confluence.services.template;

import com.atlassian.confluence.spaces.Space;

/**
 * Names a template for listings: its id, name and type, and the space it is stored in (null for
 * global and plugin templates).
 */
public class TemplateDescriptor {

    private final String id;

    private final String name;

    private final TemplateType type;

    private final Space space;

    public TemplateDescriptor(String id, String name, TemplateType type) {
        this(id, name, type, null);
    }

    public TemplateDescriptor(String id, String name, TemplateType type, Space space) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.space = space;
    }

    @Override
    public String toString() {
        return "TemplateDescriptor [id=" + this.id + ", name=" + this.name + ", type=" + this.type + ", space="
                + (this.space != null ? this.space.getKey() : null) + "]";
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public TemplateType getType() {
        return this.type;
    }

    public Space getSpace() {
        return this.space;
    }

}
