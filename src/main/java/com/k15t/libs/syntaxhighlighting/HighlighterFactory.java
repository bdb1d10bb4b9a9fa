package com.k15t.libs.syntaxhighlighting;

/**
 * <p/>
 * Instantiates the highlighter service. Instances of this class are thread-safe and can be reused.
 */
public class HighlighterFactory {

	private ThemeIndex themeIndex;
	private BrushIndex brushIndex;

	/**
	 * Both indexes are built once here and shared by every highlighter this factory creates.
	 */
	public HighlighterFactory() {
		this.themeIndex = new ThemeIndex();
		this.brushIndex = new BrushIndex();
	}

	public Highlighter newHighlighter() {
		return new HighlighterImpl(themeIndex, brushIndex);
	}

}
