package com.k15t.java.tree;

import java.util.List;

/**
 * Walks a tree from the given root, which is included: a node first, then the subtrees of its
 * children from last to first (post-order reversed). Subclasses tell the children of a node; they
 * are read when the node is reached and must not change during the walk.
 */
public abstract class ReversePostOrderIterator<T> extends PreOrderIterator<T> {

	public ReversePostOrderIterator(T root) {
		super(root);
	}

	@Override
	List<T> childrenInWalkOrder(T node) {
		return PreOrderIterator.reverse(getChildren(node));
	}

}
