/*
 * Wraps the tree iterators of ModelIterators as Iterables so a model Element tree can be walked in
 * a for-each loop. Each method captures the root and returns an anonymous Iterable that asks
 * ModelIterators for a new iterator on every iterator() call. The same Iterable can therefore be
 * looped over more than once, each loop starting again at the root.
 */
package com.k15t.scroll.core.util;

import com.k15t.scroll.core.model.Element;

import java.util.Iterator;

public class ModelIterables {

    public static Iterable<Element> preOrder(final Element root) {
        // A fresh iterator is created per call, so an iterator that is used up is never handed out
        // again.
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return ModelIterators.preOrder(root);
            }
        };
    }

    public static Iterable<Element> postOrder(final Element root) {
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return ModelIterators.postOrder(root);
            }
        };
    }

    public static Iterable<Element> reversePreOrder(final Element root) {
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return ModelIterators.reversePreOrder(root);
            }
        };
    }

    public static Iterable<Element> reversePostOrder(final Element root) {
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return ModelIterators.reversePostOrder(root);
            }
        };
    }
}
