// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.labels.Namespace.
package com.atlassian.confluence.labels;

/** Namespace of a label; GLOBAL holds the labels everyone sees. */
public class Namespace {

    public static final Namespace GLOBAL = new Namespace("global");

    final String prefix;

    public Namespace(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && prefix.equals(((Namespace) o).prefix);
    }

    @Override
    public int hashCode() {
        return prefix.hashCode();
    }
}
