package com.k15t.libs.syntaxhighlighting;

import syntaxhighlight.Style;

/**
 * Style of one code segment handed to ContentHandler.codeSegment: the theme's style for the
 * segment's style key, and the segment's own bold flag, which (if not null) overrides the style's.
 */
public final class SegmentStyle {

	private Style style;
	private Boolean bold;

	public SegmentStyle(Style style, Boolean bold) {
		this.style = style;
		this.bold = bold;
	}
}
