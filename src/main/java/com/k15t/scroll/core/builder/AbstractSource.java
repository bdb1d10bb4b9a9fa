/*
 * A tree node for a source, holding an id, a title, an optional display title, string properties,
 * a parent link and an ordered child list. find and getNoOfDescendants recurse through the
 * children. iterator walks the tree through PreOrderIterator, which gets each node's children from
 * getChildren. The parent link is not set by addChild, so callers must call setParent themselves.
 */
package com.k15t.scroll.core.builder;

import com.k15t.java.tree.PreOrderIterator;
import com.k15t.scroll.core.source.Hierarchical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSource implements Source {

    private final String id;
    private final String title;
    private final String displayTitle;
    /**
     * Held and returned as the live list, so changes made through getChildren change this node.
     */
    private List<Source> children = new ArrayList<Source>();
    private final Map<String, String> properties = new HashMap<String, String>();

    private Source parent;


    public AbstractSource(String id, String title, String displayTitle) {
        this.id = id;
        this.title = title;
        this.displayTitle = displayTitle;
    }


    /**
     * Copies the given map's entries; a null map throws from HashMap.putAll.
     */
    public AbstractSource(String id, String title, String displayTitle, Map<String, String> properties) {
        this(id, title, displayTitle);
        this.properties.putAll(properties);
    }


    public void setProperty(String name, String value) {
        properties.put(name, value);
    }


    public void addProperties(Map<String, String> properties) {
        this.properties.putAll(properties);
    }


    public String getId() {
        return this.id;
    }


    public String getTitle() {
        return title;
    }


    @Override
    public String getDisplayTitle() {
        // A null, empty or whitespace-only display title falls back to the plain title.
        return (StringUtils.isNotBlank(this.displayTitle) ? this.displayTitle : this.title);
    }


    @Override
    public Map<String, String> getProperties() {
        // A read-only view that still reflects later setProperty and addProperties calls.
        return Collections.unmodifiableMap(this.properties);
    }


    public Source getParent() {
        return this.parent;
    }


    public void setParent(Source parent) {
        this.parent = parent;
    }


    public List<Source> getChildren() {
        return children;
    }


    public void addChild(Source source) {
        children.add(source);
    }


    /**
     * Depth-first search that checks this node first, then each child subtree in list order, and
     * returns the first id match or null.
     */
    public Source find(String sourceId) {
        if (StringUtils.equals(sourceId, id)) {
            return this;
        } else {
            for (Source child : children) {
                // Every child must be an AbstractSource here, or the cast throws.
                Source match = ((AbstractSource) child).find(sourceId);
                if (match != null) {
                    return match;
                }
            }
        }

        return null;
    }


    /**
     * Counts each child, plus the descendants of children that are Hierarchical. With two
     * children, one Hierarchical with three descendants, the result is 2 + 3 = 5.
     */
    public int getNoOfDescendants() {
        int count = 0;

        for (Source child : children) {
            count++;
            if (child instanceof Hierarchical) {
                count += child.getNoOfDescendants();
            }
        }

        return count;
    }


    public Iterator<Source> iterator() {
        return new PreOrderIterator<Source>(this) {
            protected List<Source> getChildren(Source node) {
                return node.getChildren();
            }
        };
    }


    public String toString() {
        return "com.k15t.scroll.core.builder.AbstractSource{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", displayTitle='" + displayTitle + '\'' +
                ", childrenSize=" + children.size() +
                ", properties=" + properties +
                ", parentId=" + (parent != null ? parent.getId() : "<N/A>") +
                '}';
    }
}
