/*
 * Sets up a syntaxhighlight Theme wholly in its constructor: first the font, background, highlight
 * and gutter colours, then a plain style and a set of named styles that are registered by key with
 * addStyle.
 */
package com.k15t.libs.syntaxhighlighting;

import java.awt.Color;
import java.awt.Font;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme resembling Confluence's default code block: dark text on white, grey gutter, blue
 * keywords and strings, grey comments.
 */
public class ThemeConfluence extends Theme {

	public ThemeConfluence() {
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		setBackground(Color.WHITE);
		setHighlightedBackground(new Color(0xE0E0E0));
		setGutterText(new Color(0x999999));
		setGutterBorderColor(new Color(0xCCCCCC));

		// The plain style is set directly and also registered, with the same values, under
		// "plain", so both give the same look.
		setPlain(new Style(new Color(0x333333), null, false));
		addStyle("plain", new Style(new Color(0x333333), null, false));
		addStyle("bold", new Style(new Color(0x333333), null, true));
		addStyle("comments", new Style(new Color(0x707070), null, false));
		addStyle("string", new Style(new Color(0x0050A0), null, false));
		// Besides "bold" itself, only keywords and script are bold.
		addStyle("keyword", new Style(new Color(0x003399), null, true));
		addStyle("preprocessor", new Style(new Color(0x707070), null, false));
		addStyle("variable", new Style(new Color(0xA04000), null, false));
		addStyle("value", new Style(new Color(0x008000), null, false));
		addStyle("functions", new Style(new Color(0xC00080), null, false));
		addStyle("constants", new Style(new Color(0x0066CC), null, false));
		addStyle("script", new Style(new Color(0x003399), null, true));
		// Unlike the other styles, this one gives only a background colour and leaves the
		// foreground null.
		addStyle("scriptBackground", new Style(null, new Color(0xFFFFE0), false));
		addStyle("color1", new Style(new Color(0x707070), null, false));
		addStyle("color2", new Style(new Color(0xC00080), null, false));
		addStyle("color3", new Style(new Color(0xC00000), null, false));
	}

}
