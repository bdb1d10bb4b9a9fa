/*
 * Runs the syntax highlighter on a four-line Java snippet through an HtmlRenderer and checks the
 * HTML it builds. A small error handler collects failed theme and language lookups into a list.
 * The first test uses known names and expects no errors; the second expects both lookups to fail
 * while highlighting still goes on.
 */
package com.k15t.libs.syntaxhighlighting;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Highlights a Java snippet into HTML.
 */
public class HighlighterTest {

	/**
	 * Line one is a comment that contains the keyword public, and line three holds a string with
	 * the keyword if. This lets the tests check that keywords are marked only outside comments and
	 * strings.
	 */
	private static final String CODE = "// public note\npublic class A {\n\tString s = \"if\";\n}";

	@Test
	public void marksKeywordsStringsAndCommentsPerLine() {
		HtmlRenderer renderer = new HtmlRenderer("Title", "code");
		List<String> errors = highlight(CODE, "java", "Confluence", renderer);

		String html = renderer.getResult();
		assertTrue(errors.isEmpty());
		// The opening div carries the theme name and the renderer's second argument as its
		// classes, and the title as data-title.
		assertTrue(html, html.startsWith("<div class=\"confluence code\" data-title=\"Title\">\n"));
		// a keyword inside a comment or string stays part of it
		assertTrue(html, html.contains("<div class=\"line\"><code class=\"comments\">// public note</code></div>\n"));
		assertTrue(html, html.contains("<div class=\"line\"><code class=\"keyword\">public</code>"
				+ "<code class=\"plain\"> </code><code class=\"keyword\">class</code><code class=\"plain\"> A {</code></div>\n"));
		// The quote characters of the literal are escaped as HTML entities inside the string span.
		assertTrue(html, html.contains("<code class=\"string\">&quot;if&quot;</code>"));
	}

	@Test
	public void fallsBackToJavaAndDefaultThemeForUnknownNames() {
		HtmlRenderer renderer = new HtmlRenderer(null);
		// Both names are unknown, so each callback fires once, the theme first; Java keywords are
		// still marked, and the div takes the defaultnew class.
		List<String> errors = highlight(CODE, "klingon", "nosuchtheme", renderer);

		assertEquals("[theme nosuchtheme, language klingon]", errors.toString());
		assertTrue(renderer.getResult().startsWith("<div class=\"defaultnew\">\n"));
		assertTrue(renderer.getResult().contains("<code class=\"keyword\">public</code>"));
	}

	/**
	 * The list is final so that the anonymous handler can add to it; it is returned holding the
	 * failures in the order they were reported.
	 */
	private static List<String> highlight(String code, String language, String theme, ContentHandler handler) {
		final List<String> errors = new ArrayList<String>();
		new HighlighterFactory().newHighlighter().highlight(code, language, theme, handler, new ErrorHandler() {
			@Override
			public void themeNotFound(String themeName) {
				errors.add("theme " + themeName);
			}

			@Override
			public void languageNotFound(String language) {
				errors.add("language " + language);
			}
		});
		return errors;
	}
}
