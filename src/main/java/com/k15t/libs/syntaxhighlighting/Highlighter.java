package com.k15t.libs.syntaxhighlighting;

/**
 * <p/>
 * Facade for performing syntax highlight. Instances are thread-safe and can be reused.
 */
public interface Highlighter {

	/**
	 * A blank language or theme selects the default, and an unknown one is reported to
	 * errorHandler before falling back.
	 */
	void highlight(String content, String language, String theme, ContentHandler contentHandler,
	               ErrorHandler errorHandler);

}
