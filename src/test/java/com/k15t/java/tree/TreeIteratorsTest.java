/*
 * Checks the four tree iterators on one five-node tree described by a shared child map, and checks
 * that a post-order iterator throws once it has run out. Each iterator is an anonymous subclass
 * whose getChildren looks the node up in CHILDREN. The walk helper joins the visited node names
 * into one string, so each order can be compared as a single string.
 */
package com.k15t.java.tree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The four traversal orders over the tree a(b(d, e), c); leaves have null children.
 */
public class TreeIteratorsTest {

	/**
	 * Only a and b have entries, so getChildren returns null for c, d and e.
	 */
	private static final Map<String, List<String>> CHILDREN = new HashMap<String, List<String>>();

	static {
		CHILDREN.put("a", Arrays.asList("b", "c"));
		CHILDREN.put("b", Arrays.asList("d", "e"));
	}

	@Test
	public void visitsNodesInTheirOrder() {
		assertEquals("abdec", walk(new PreOrderIterator<String>("a") {
			@Override
			protected List<String> getChildren(String node) {
				return CHILDREN.get(node);
			}
		}));
		// Post order gives each node after its children: d and e, then their parent b, then c,
		// then the root a.
		assertEquals("debca", walk(new PostOrderIterator<String>("a") {
			@Override
			protected List<String> getChildren(String node) {
				return CHILDREN.get(node);
			}
		}));
		// The two reverse orders are the exact reversals of the others: cedba is abdec backwards,
		// and acbed is debca backwards.
		assertEquals("cedba", walk(new ReversePreOrderIterator<String>("a") {
			@Override
			protected List<String> getChildren(String node) {
				return CHILDREN.get(node);
			}
		}));
		assertEquals("acbed", walk(new ReversePostOrderIterator<String>("a") {
			@Override
			protected List<String> getChildren(String node) {
				return CHILDREN.get(node);
			}
		}));
	}

	@Test(expected = NoSuchElementException.class)
	public void failsAfterTheLastNode() {
		// Starting at a leaf, the walk holds exactly one node, so the second call to next must
		// throw.
		Iterator<String> iterator = new PostOrderIterator<String>("d") {
			@Override
			protected List<String> getChildren(String node) {
				return CHILDREN.get(node);
			}
		};
		assertEquals("d", iterator.next());
		iterator.next();
	}

	private static String walk(Iterator<String> iterator) {
		StringBuilder sb = new StringBuilder();
		while (iterator.hasNext()) {
			sb.append(iterator.next());
		}
		return sb.toString();
	}
}
