// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.labels.Label.
package com.atlassian.confluence.labels;

/** A label on a page. */
public class Label {

    private final String name;
    private final Namespace namespace;

    public Label(String name) {
        this(name, Namespace.GLOBAL);
    }

    public Label(String name, Namespace namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /** The name, prefixed with the namespace unless it is global. */
    public String getDisplayTitle() {
        return Namespace.GLOBAL.equals(namespace) ? name : namespace.prefix + ":" + name;
    }
}
