package com.k15t.java.tree;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree from the given root, which is included: the subtrees of a node's children in list
 * order, then the node. Subclasses tell the children of a node; they are read when the node is
 * reached and must not change during the walk.
 */
public abstract class PostOrderIterator<T> implements Iterator<T> {

	/**
	 * The path from the root to the current node, each with the children still to visit.
	 */
	private final Deque<Frame> stack = new ArrayDeque<Frame>();

	private T root;
	private boolean started;

	public PostOrderIterator(T root) {
		this.root = root;
	}

	/**
	 * May return null for a leaf.
	 */
	protected abstract List<T> getChildren(T node);

	public boolean hasNext() {
		return !started || !stack.isEmpty();
	}

	public T next() {
		if (!started) {
			started = true;
			stack.push(new Frame(root));
			root = null;
		}
		if (stack.isEmpty()) {
			throw new NoSuchElementException();
		}
		while (stack.peek().children.hasNext()) {
			stack.push(new Frame(stack.peek().children.next()));
		}
		return stack.pop().node;
	}

	/**
	 * The children of the node in the order they are walked; the reverse iterators walk them from
	 * last to first.
	 */
	List<T> childrenInWalkOrder(T node) {
		return getChildren(node);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	private class Frame {

		private final T node;
		private final ListIterator<T> children;

		private Frame(T node) {
			this.node = node;
			List<T> children = childrenInWalkOrder(node);
			if (children == null) {
				children = Collections.emptyList();
			}
			this.children = children.listIterator();
		}
	}

}
