/*
 * Builds iterators over a model Element tree in four traversal orders by extending the generic
 * tree iterator classes. Each anonymous subclass tells its base class where the children are by
 * returning node.getContent(), so the tree shape comes only from the content lists; the visiting
 * order is left to the base class. ModelIterables wraps these methods for use in for-each loops.
 */
package com.k15t.scroll.core.util;

import com.k15t.java.tree.PostOrderIterator;
import com.k15t.java.tree.PreOrderIterator;
import com.k15t.java.tree.ReversePostOrderIterator;
import com.k15t.java.tree.ReversePreOrderIterator;
import com.k15t.scroll.core.model.Element;

import java.util.Iterator;
import java.util.List;

public class ModelIterators {

    public static Iterator<Element> preOrder(final Element root) {
        return new PreOrderIterator<Element>(root) {
            @Override
            protected List<Element> getChildren(Element node) {
                // The content list is returned as it is, so changing a node's content while
                // iterating affects which children are visited.
                return node.getContent();
            }
        };
    }

    public static Iterator<Element> postOrder(final Element root) {
        return new PostOrderIterator<Element>(root) {
            @Override
            protected List<Element> getChildren(Element node) {
                return node.getContent();
            }
        };
    }

    public static Iterator<Element> reversePreOrder(final Element root) {
        return new ReversePreOrderIterator<Element>(root) {
            @Override
            protected List<Element> getChildren(Element node) {
                return node.getContent();
            }
        };
    }

    public static Iterator<Element> reversePostOrder(final Element root) {
        return new ReversePostOrderIterator<Element>(root) {
            @Override
            protected List<Element> getChildren(Element node) {
                return node.getContent();
            }
        };
    }
}
