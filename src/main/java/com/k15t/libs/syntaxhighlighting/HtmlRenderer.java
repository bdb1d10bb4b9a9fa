package com.k15t.libs.syntaxhighlighting;

import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.AggregateTranslator;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.EntityArrays;
import org.apache.commons.lang3.text.translate.LookupTranslator;

/**
 * Generic renderer for code blocks produced by the {@link Highlighter} service. This implementation renders the code
 * blocks into a HTML snippet.
 */
public class HtmlRenderer implements ContentHandler {

	/*
	 * note that we escape single quotes as well
	 */
	private static final CharSequenceTranslator ESCAPE_HTML4_AND_APOS = new AggregateTranslator(
			new CharSequenceTranslator[]{ //
					new LookupTranslator(EntityArrays.BASIC_ESCAPE()), //
					new LookupTranslator(EntityArrays.ISO8859_1_ESCAPE()), //
					new LookupTranslator(EntityArrays.HTML40_EXTENDED_ESCAPE()), //
					new LookupTranslator(EntityArrays.APOS_ESCAPE()) //
			});

	private StringWriter writer;
	private String title;
	private String[] cssClasses;
	/**
	 * True from startLine until content is written, so an empty line gets a non-breaking space
	 * instead of an empty div.
	 */
	private boolean atLineStart = false;

	public HtmlRenderer(String title, String... cssClasses) {
		this.writer = new StringWriter();
		this.title = title;
		this.cssClasses = cssClasses;
	}

	/**
	 * The writer is never reset, so output accumulates across every highlight call using this
	 * instance.
	 */
	public String getResult() {
		return writer.toString();
	}

	@Override
	public void startCode(String theme, CodeStyle codeStyle, GutterStyle gutterStyle) {
		this.writer.append("<div class=\"");
		// The theme name becomes a lowercase CSS class, followed by the constructor's extra
		// classes.
		this.writer.append(theme.toLowerCase());
		for (String cls : cssClasses) {
			this.writer.append(' ').append(cls);
		}
		this.writer.append('"');
		if (StringUtils.isNotBlank(title)) {
			// The title lands inside a double-quoted attribute, so it is escaped, single quotes
			// included.
			this.writer.append(" data-title=\"").append(escapeHtml4(title)).append("\"");
		}
		this.writer.append(">\n");
		this.atLineStart = false;
	}

	@Override
	public void endCode() {
		this.writer.append("</div>\n");
		this.atLineStart = false;
	}

	@Override
	public void startLine(int lineNumber) {
		// lineNumber is not written, so each line is a bare div.
		this.writer.append("<div class=\"line\">");
		this.atLineStart = true;
	}

	@Override
	public void endLine() {
		if (this.atLineStart) {
			this.writer.append("&nbsp;");
		}
		this.writer.append("</div>\n");
		this.atLineStart = false;
	}

	@Override
	public void codeSegment(String content, String styleKey, Boolean boldOverride, SegmentStyle segmentStyle) {
		this.writer.append("<code class=\"");
		// Styling is left to CSS through the style key class. The bold flag and SegmentStyle are
		// not used here.
		this.writer.append(styleKey);
		this.writer.append("\">");
		this.writer.append(escapeHtml4(content));
		this.writer.append("</code>");
		this.atLineStart = false;
	}

	private static String escapeHtml4(String input) {
		return ESCAPE_HTML4_AND_APOS.translate(input);
	}

}
