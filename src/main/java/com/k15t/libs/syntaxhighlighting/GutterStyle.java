package com.k15t.libs.syntaxhighlighting;

import java.awt.Color;
import java.awt.Font;

import syntaxhighlight.Theme;

/**
 * Gutter appearance handed to ContentHandler.startCode. All values are fixed at construction.
 */
public final class GutterStyle {

	private Font font;
	private Color color;
	private Color borderColor;
	/**
	 * Width and paddings are taken as given, with no range check.
	 */
	private int borderWidth;
	private int paddingLeft;
	private int paddingRight;

	public GutterStyle(Font font, Color color, Color borderColor, int borderWidth, int paddingLeft, int paddingRight) {
		this.font = font;
		this.color = color;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
	}

	/**
	 * Convenience constructor for copying the corresponding properties from a SyntaxHighlighter theme.
	 */
	public GutterStyle(Theme theme) {
		// Only the gutter-specific theme values are copied, not the code font or colours.
		this.font = theme.getGutterTextFont();
		this.color = theme.getGutterText();
		this.borderColor = theme.getGutterBorderColor();
		this.borderWidth = theme.getGutterBorderWidth();
		this.paddingLeft = theme.getGutterTextPaddingLeft();
		this.paddingRight = theme.getGutterTextPaddingRight();
	}

	public Font getFont() {
		return font;
	}

	public Color getColor() {
		return color;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public int getPaddingRight() {
		return paddingRight;
	}
}
