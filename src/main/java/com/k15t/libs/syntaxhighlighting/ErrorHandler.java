package com.k15t.libs.syntaxhighlighting;

/**
 * Callback interface called during syntax highlighting. Implementations can use this to handle or log error conditions.
 */
public interface ErrorHandler {

	/**
	 * Called when the requested theme could not be instantiated. This indicates that the theme name has no predefined
	 * mapping in the {@link ThemeIndex}.
	 *
	 * @param themeName the theme name as passed to the highlighter
	 */
	void themeNotFound(String themeName);

	/**
	 * Called when no specific brush could be found for the given language, potentially due to an invalid language string
	 * or simply because the requested language is not supported.
	 *
	 * @param language the language as passed to the highlighter
	 */
	void languageNotFound(String language);

}
