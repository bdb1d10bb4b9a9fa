/*
 * Flattens a Source tree into pre-order and answers navigation questions by source id: parent,
 * previous, next, top and breadcrumbs. The constructor builds every node up front, and each node
 * keeps its parent plus links to its neighbours in depth-first order. After that, the lookups only
 * read the id map, and an unknown id gives null, false or an empty list.
 */
package com.k15t.scroll.text.exporter.helper;

import com.k15t.scroll.core.builder.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helps to find namings like previous page etc.
 */
public class PageHierarchyHelper {

    /**
     * Keyed by Source id; all the id-based queries below resolve their node through this map.
     */
    private final Map<String, PageHierarchyNode> nodes = new HashMap<String, PageHierarchyNode>();
    private final Source sourceTree;

    public PageHierarchyHelper(final Source sourceTree) {
        this.sourceTree = sourceTree;

        List<PageHierarchyNode> nodeList = new ArrayList<>();
        // Pre-order traversal: a parent comes before its children, and the children come in
        // getChildren order. For a root R with children A (which has child A1) and B, the list is
        // R, A, A1, B.
        buildRecursively(nodeList, sourceTree, null);

        // Links neighbours in list order, so the next of A is its first child A1, and the next of
        // A1 is B even though B is its parent's sibling. The first node has no previous and the
        // last has no next.
        PageHierarchyNode previous = null;
        for (PageHierarchyNode current : nodeList) {
            if (previous != null) {
                current.setPrevious(previous);
                previous.setNext(current);
            }
            previous = current;
        }
    }

    private void buildRecursively(final List<PageHierarchyNode> nodeList,
                                  final Source root,
                                  final PageHierarchyNode parent) {

        PageHierarchyNode node = new PageHierarchyNode(parent, root);
        // A source whose id is already in the map replaces the earlier node there, while both
        // nodes stay in the previous/next chain.
        nodes.put(root.getId(), node);
        nodeList.add(node);

        for (Source child : root.getChildren()) {
            buildRecursively(nodeList, child, node);
        }
    }

    public Source getTopSource() {
        return sourceTree;
    }

    public Source getParentSource(final String currentId) {
        PageHierarchyNode node = nodes.get(currentId);
        if (node != null) {
            PageHierarchyNode parent = node.getParent();
            if (parent != null) {
                return parent.getSource();
            }
        }

        return null;
    }

    public Source getPreviousSource(final String currentId) {
        PageHierarchyNode node = nodes.get(currentId);
        if (node != null) {
            PageHierarchyNode previous = node.getPrevious();
            if (previous != null) {
                return previous.getSource();
            }
        }

        return null;
    }

    public Source getNextSource(final String currentId) {
        PageHierarchyNode node = nodes.get(currentId);
        if (node != null) {
            PageHierarchyNode next = node.getNext();
            if (next != null) {
                return next.getSource();
            }
        }

        return null;
    }

    /**
     * Compares against the tree root's id directly, so it works even for ids that are not in the
     * map.
     */
    public boolean isTopSource(final String currentId) {
        return StringUtils.equals(sourceTree.getId(), currentId);
    }

    public boolean hasParentSource(final String currentId) {
        return getParentSource(currentId) != null;
    }

    public boolean hasPreviousSource(final String currentId) {
        return getPreviousSource(currentId) != null;
    }

    public boolean hasNextSource(final String currentId) {
        return getNextSource(currentId) != null;
    }

    /**
     * Each push puts a node at the front while the loop climbs toward the root, so the list runs
     * from the top source down to the current one. For A1 in the example that gives R, A, A1.
     */
    public List<Source> getBreadcrumbs(final String currentId) {

        LinkedList<Source> result = new LinkedList<Source>();

        PageHierarchyNode node = nodes.get(currentId);
        while (node != null) {
            result.push(node.getSource());
            node = node.getParent();
        }

        return result;
    }

    private static class PageHierarchyNode {

        private final PageHierarchyNode parent;
        private final Source source;
        private PageHierarchyNode previous;
        private PageHierarchyNode next;

        public PageHierarchyNode(final PageHierarchyNode parent,
                                 final Source source) {

            this.parent = parent;
            this.source = source;
        }

        public PageHierarchyNode getPrevious() {
            return previous;
        }

        public void setPrevious(final PageHierarchyNode previous) {
            this.previous = previous;
        }

        public PageHierarchyNode getNext() {
            return next;
        }

        public void setNext(final PageHierarchyNode next) {
            this.next = next;
        }

        public PageHierarchyNode getParent() {
            return parent;
        }

        public Source getSource() {
            return source;
        }
    }
}
