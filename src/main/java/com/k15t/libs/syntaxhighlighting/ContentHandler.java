package com.k15t.libs.syntaxhighlighting;

/**
 * Callback interface called during syntax highlighting. Implementations can use this information to write a fragment of
 * code in a target language, e.g. HTML or a procedural XML representation.
 */
public interface ContentHandler {

	/**
	 * Call order is startCode, then startLine/endLine pairs wrapping codeSegment calls, then
	 * endCode.
	 */
	void startCode(String theme, CodeStyle codeStyle, GutterStyle gutterStyle);

	void endCode();

	void startLine(int lineNumber);

	void endLine();

	void codeSegment(String content, String styleKey, Boolean bold, SegmentStyle segmentStyle);

}
