package com.k15t.libs.syntaxhighlighting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import syntaxhighlight.Theme;

import syntaxhighlighter.brush.Brush;
import syntaxhighlighter.parser.MatchResult;
import syntaxhighlighter.parser.SyntaxHighlighter;

/**
 * <p/>
 * Implementation of the syntax highlighter service.
 */
class HighlighterImpl implements Highlighter {

	private final static Logger logger = LoggerFactory.getLogger(Highlighter.class);

	private ThemeIndex themeIndex;
	private BrushIndex brushIndex;

	HighlighterImpl(ThemeIndex themeIndex, BrushIndex brushIndex) {
		this.themeIndex = themeIndex;
		this.brushIndex = brushIndex;
	}

	public void highlight(String content, String language, String themeName, ContentHandler contentHandler,
	                      ErrorHandler errorHandler) {

		Validate.notNull(contentHandler, content);

		Theme theme = null;
		// The assignment inside the condition means the lookup runs only for non-blank names, and
		// only a failed lookup is reported.
		if (StringUtils.isNotBlank(themeName) && (theme = themeIndex.lookup(themeName)) == null) {
			errorHandler.themeNotFound(themeName);
		}
		if (theme == null) {
			// The name is replaced as well, so startCode never receives the unrecognised name.
			themeName = themeIndex.getDefaultName();
			theme = themeIndex.getDefault();
		}

		Brush brush = null;
		// Brush lookup is case-sensitive, unlike theme lookup.
		if (StringUtils.isNotBlank(language) && (brush = brushIndex.lookup(language)) == null) {
			errorHandler.languageNotFound(language);
		}
		if (brush == null) {
			brush = brushIndex.getDefault();
		}

		doHighlight(content, themeName, brush, theme, contentHandler);
	}

	/**
	 * Peforms the actual syntax highlighting. This happens in several steps:
	 * <ol>
	 * <li>The code is matched against the specified brush to retrieve all syntax highlighting matches.</li>
	 * <li>All "plain" (= no style) segments are added as fallback.</li>
	 * <li>All segments are sorted by start and end offsets.</li>
	 * <li>Segments overlappig other segments are eliminated.</li>
	 * <li>Segment gaps are filled, guaranteeing that every code character is covered by one segment.</li>
	 * <li>Segments overlapping with linebreaks are cut into several segments.</li>
	 * <li>Each segment is sent to the {@link ContentHandler}, and the corresponding styles are set.</li>
	 * </ol>
	 */
	private void doHighlight(String content, String themeName, Brush brush, Theme theme, ContentHandler handler) {

		if (logger.isDebugEnabled()) {
			String brushClass = brush.getClass().getSimpleName();
			String themeClass = theme.getClass().getSimpleName();
			logger.debug("Performing syntax highlighting for brush \"{}\" with theme \"{}\".", brushClass, themeClass);
		}

		List<Segment> segments = getStyleInformation(content, brush);

		// Order matters. eliminateOverlap and fillGaps assume sorted input, and cutAll then needs
		// gap-free, non-overlapping coverage.
		Segment.sort(segments);
		Segment.eliminateOverlap(segments);
		Segment.fillGaps(segments, content.length(), null, false);
		// Runs of CR/LF are removed from segments, because they are emitted as line changes, not
		// as segment text.
		Segment.cutAll(segments, Pattern.compile("[\\r\\n]+").matcher(content));

		int lineNumber = 0;
		Segment last = null;
		handler.startCode(themeName, new CodeStyle(theme), new GutterStyle(theme));

		// Lines are numbered from 1. The first line is opened before any segment, so
		// startLine/endLine stay paired even with no segments.
		lineNumber++;
		handler.startLine(lineNumber);

		for (Segment curr : segments) {
			// After cutAll, a gap between consecutive segments holds only linebreaks, and each one
			// closes the current line and opens the next.
			int prevEnd = last != null ? last.getEnd() : 0;
			if (prevEnd != curr.getStart()) {
				int linebreaks = countLinebreaks(content, prevEnd, curr.getStart());

				for (int i = 0; i < linebreaks; i++) {
					handler.endLine();
					lineNumber++;
					handler.startLine(lineNumber);
				}
			}

			String segmentContent = content.substring(curr.getStart(), curr.getEnd());
			String styleKey = curr.getStyle();

			// A null style key goes to the theme unchanged, while the handler receives "plain"
			// instead.
			SegmentStyle segmentStyle = new SegmentStyle(theme.getStyle(styleKey), curr.isBold());

			handler.codeSegment(segmentContent, styleKey != null ? styleKey : Segment.PLAIN_STYLE_KEY, curr.isBold(),
					segmentStyle);

			last = curr;
		}

		handler.endLine();
		handler.endCode();
	}

	/**
	 * Merges matches from all groups, which may overlap; doHighlight resolves that later. With no
	 * matches at all, the whole content becomes one plain segment.
	 */
	private List<Segment> getStyleInformation(String content, Brush brush) {
		SyntaxHighlighter highlighter = new SyntaxHighlighter();

		Collection<List<MatchResult>> allMatches =
				highlighter.parse(brush, true, content.toCharArray(), 0, content.length()).values();

		List<Segment> segments = new ArrayList<Segment>();

		if (allMatches.isEmpty()) {
			segments.add(new Segment(0, content.length(), Segment.PLAIN_STYLE_KEY, null));
		} else {
			for (List<MatchResult> matches : allMatches) {
				for (MatchResult match : matches) {
					segments.add(
							new Segment(match.getOffset(), match.getOffset() + match.getLength(), match.getStyleKey(),
									match.isBold()));
				}
			}
		}

		return segments;
	}

	/**
	 * Counts linebreaks in [start, end), treating CRLF as one. For example "\r\n\n" gives 2, and a
	 * lone "\r" counts 0.
	 */
	private int countLinebreaks(String content, int start, int end) {

		String linebreaks = content.substring(start, end);

		// \r\n is considered a single linebreak (otherwise it would be counted twice)
		linebreaks = StringUtils.replace(linebreaks, "\r\n", "\n");

		int count = 0;
		for (int i = 0; i < linebreaks.length(); i++) {
			if (linebreaks.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}
}
