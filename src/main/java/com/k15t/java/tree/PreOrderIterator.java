package com.k15t.java.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a tree from the given root, which is included: a node first, then the subtrees of its
 * children in list order. Subclasses tell the children of a node; they are read when the node is
 * reached and must not change during the walk.
 */
public abstract class PreOrderIterator<T> implements Iterator<T> {

	private final Deque<T> stack = new ArrayDeque<T>();

	public PreOrderIterator(T root) {
		stack.push(root);
	}

	/**
	 * May return null for a leaf.
	 */
	protected abstract List<T> getChildren(T node);

	public boolean hasNext() {
		return !stack.isEmpty();
	}

	public T next() {
		if (stack.isEmpty()) {
			throw new NoSuchElementException();
		}
		T node = stack.pop();
		List<T> children = childrenInWalkOrder(node);
		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				stack.push(children.get(i));
			}
		}
		return node;
	}

	/**
	 * The children of the node in the order they are walked; the reverse iterators walk them from
	 * last to first.
	 */
	List<T> childrenInWalkOrder(T node) {
		return getChildren(node);
	}

	/**
	 * A reversed copy of the children, null for a leaf.
	 */
	static <T> List<T> reverse(List<T> children) {
		if (children == null) {
			return null;
		}
		List<T> reversed = new ArrayList<T>(children);
		Collections.reverse(reversed);
		return reversed;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
