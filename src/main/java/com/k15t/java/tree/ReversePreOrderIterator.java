package com.k15t.java.tree;

import java.util.List;

/**
 * Walks a tree from the given root, which is included: the subtrees of a node's children from last
 * to first, then the node (pre-order reversed). Subclasses tell the children of a node; they are
 * read when the node is reached and must not change during the walk.
 */
public abstract class ReversePreOrderIterator<T> extends PostOrderIterator<T> {

	public ReversePreOrderIterator(T root) {
		super(root);
	}

	@Override
	List<T> childrenInWalkOrder(T node) {
		return PreOrderIterator.reverse(getChildren(node));
	}

}
