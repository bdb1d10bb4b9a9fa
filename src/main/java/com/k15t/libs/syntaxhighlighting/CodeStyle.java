package com.k15t.libs.syntaxhighlighting;

import java.awt.Color;
import java.awt.Font;

import syntaxhighlight.Theme;

/**
 * Contains the properties used to style the code block itself.
 */
public final class CodeStyle {

	/**
	 * Set only by the constructors and never changed afterwards. There are no null checks, so null
	 * values are passed through to handlers.
	 */
	private Font font;
	private Color backgroundColor;
	private Color highlightedBackgroundColor;

	public CodeStyle(Font font, Color backgroundColor, Color highlightedBackgroundColor) {
		this.font = font;
		this.backgroundColor = backgroundColor;
		this.highlightedBackgroundColor = highlightedBackgroundColor;
	}

	/**
	 * Convenience constructor for copying the corresponding properties from a SyntaxHighlighter theme.
	 */
	public CodeStyle(Theme theme) {
		// Takes the values once at construction, and the theme itself is not retained.
		this.font = theme.getFont();
		this.backgroundColor = theme.getBackground();
		this.highlightedBackgroundColor = theme.getHighlightedBackground();
	}

	public Font getFont() {
		return font;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public Color getHighlightedBackgroundColor() {
		return highlightedBackgroundColor;
	}
}
