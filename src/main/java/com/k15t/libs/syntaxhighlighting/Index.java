package com.k15t.libs.syntaxhighlighting;

/**
 * Generic interface for indexes mapping an arbitrary string to an instance of a type.
 */
interface Index<T> {

	/**
	 * Both implementations return null for an unknown name or when instantiation fails.
	 */
	T lookup(String name);

	String getDefaultName();

	T getDefault();

}
