package com.k15t.libs.syntaxhighlighting;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.Validate;

/**
 * A text segment which is associated with a style key and the information if it is printed in bold. Objects of this
 * class represent a (half-open) interval delimited by a start and an end offset.
 */
final class Segment implements Comparable<Segment> {

	public static final String PLAIN_STYLE_KEY = "plain";

	private static final String INVALID_RANGE_MSG =
			"Segment ranges must be well-formed, i.e. 'start <= end' must hold.";

	private int start;
	private int end;
	private String style;
	private Boolean bold;

	/**
	 * @param start the start offset (inclusive)
	 * @param end   the end offset (exclusive)
	 * @param style the style key for this segment
	 * @param bold  is this segment printed in bold?
	 */
	public Segment(int start, int end, String style, Boolean bold) {
		// Zero-length segments such as [3,3) are allowed.
		Validate.isTrue(start <= end, INVALID_RANGE_MSG);
		this.start = start;
		this.end = end;
		this.style = style;
		this.bold = bold;
	}

	public Segment withStart(int start) {
		return new Segment(start, end, this.style, this.bold);
	}

	public Segment withEnd(int end) {
		return new Segment(start, end, this.style, this.bold);
	}

	/**
	 * true if this segment partially overlaps with a segment defined by the given start/end offsets
	 */
	public boolean overlapsWith(int start, int end) {
		Validate.isTrue(start <= end, INVALID_RANGE_MSG);
		// Comparisons are strict, so touching ranges like [0,5) and [5,8) do not overlap.
		return this.start < end && start < this.end;
	}

	/**
	 * true if this segment partially overlaps with the given segment
	 */
	public boolean overlapsWith(Segment other) {
		// A segment always overlaps itself, and null never overlaps.
		return this == other || other != null && overlapsWith(other.start, other.end);
	}

	/**
	 * true if this segment fully contains a segment defined by the given start/end offsets
	 */
	public boolean contains(int start, int end) {
		Validate.isTrue(start <= end, INVALID_RANGE_MSG);
		// Both ends are inclusive checks, so [2,8) contains [2,5) and [8,8).
		return this.start <= start && end <= this.end;
	}

	/**
	 * true if this segment fully contains the given segment
	 */
	public boolean contains(Segment other) {
		return this == other || other != null && contains(other.start, other.end);
	}

	/**
	 * Cuts a segment defined by the given start/end offsets from this one, resulting in up to 2 adjacent segments.
	 * Contained segments are simply eliminated, and only the overlapping part is removed in case of overlapping segments.
	 * If no overlap occurs, the original segment is returned.
	 */
	public Segment[] cut(int start, int end) {
		Validate.isTrue(start <= end, INVALID_RANGE_MSG);

		// Touching ranges count as no overlap and return this segment unchanged.
		if (end > this.start && start < this.end) {
			if (start <= this.start && this.end <= end) {
				return new Segment[]{};
			} else if (start <= this.start && end < this.end) {
				// The cut covers the head, so [0,10) cut by [0,4) gives [4,10).
				return new Segment[]{ withStart(end) };
			} else if (start > this.start && this.end <= end) {
				return new Segment[]{ withEnd(start) };
			} else {
				// A cut strictly inside splits the segment, so [0,10) cut by [3,5) gives [0,3) and
				// [5,10).
				return new Segment[]{ withEnd(start), withStart(end) };
			}
		}
		return new Segment[]{ this };
	}

	/**
	 * true if the segment's boundaries equal the ones defined by the given start/end offsets
	 */
	public boolean equalsRange(int start, int end) {
		Validate.isTrue(start <= end, INVALID_RANGE_MSG);
		return this.start == start && this.end == end;
	}

	/**
	 * true if this segment's boundaries start/end equal the ones of the given segment
	 */
	public boolean equalsRange(Segment other) {
		return this == other || other != null && equalsRange(other.start, other.end);
	}

	/*
	 * Not enforcing reconciliation with equals() intentionally. A "range" is not equal to a "segment".
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public int compareTo(Segment other) {
		if (this == other) {
			return 0;
		}
		if (other == null) {
			return 1;
		}

		// Orders by start, then end, so among equal starts the shorter segment sorts first. Style
		// and bold are ignored.
		int c = compare(start, other.start);
		return c != 0 ? c : compare(end, other.end);
	}

	private int compare(int x, int y) {
		// Uses explicit comparison rather than subtraction, which could overflow for extreme
		// offsets.
		return x < y ? -1 : x == y ? 0 : 1;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getStyle() {
		return style;
	}

	public Boolean isBold() {
		return bold;
	}

	/**
	 * Sorts the given set of segments according to the {@link #compareTo(Segment)} order.
	 */
	public static void sort(List<Segment> segments) {
		Collections.sort(segments);
	}

	/**
	 * <p/>
	 * Eliminates all segments which are entirely contained (i.e. have the same start or end offset) or overlap in
	 * another segment. It is assumed that the segments are sorted.
	 */
	public static void eliminateOverlap(List<Segment> segments) {

		// Only neighbours are compared. If the next segment contains the current one, the current
		// is dropped ([0,3) before [0,5) keeps [0,5)). Otherwise an overlapping next segment is
		// dropped, so the earlier start wins. i stays put after a removal, so the new neighbour is
		// checked too.
		int i = 0;
		while (i < (segments.size() - 1)) {
			if (segments.get(i + 1).contains(segments.get(i))) {
				segments.remove(i);
			} else if (segments.get(i).overlapsWith(segments.get(i + 1))) {
				segments.remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * <p/>
	 * Fills all uncovered gaps with new segments of the given style. It is assumed that the segments are sorted.
	 *
	 * @param segments a list of segments which must be sorted
	 * @param length   the designated length in characters which must be covered by segments
	 * @param style    a style key to use for the (gap-filling) segments
	 * @param bold     if true, the gap-filling segments are printed in bold
	 */
	public static void fillGaps(List<Segment> segments, int length, String style, boolean bold) {

		// pos is the first uncovered offset. For example, [2,4) with length 6 becomes [0,2),
		// [2,4), [4,6). The trailing gap is added once, and the following pass moves pos to
		// length.
		int pos = 0;
		for (int i = 0; pos < length; ) {
			if (i < segments.size()) {
				int start = segments.get(i).getStart();
				if (pos < start) {
					segments.add(i++, new Segment(pos, start, style, bold));
				}
				pos = segments.get(i++).getEnd();
			} else {
				segments.add(i, new Segment(pos, length, style, bold));
			}
		}
	}

	/**
	 * <p/>
	 * Cuts all segments overlapping with the areas defined by the given {@link java.util.regex.Matcher} in order to remove areas which
	 * will be filled with newlines later during rendering.
	 *
	 * @param segments a list of segments
	 * @param matcher  carries cut-areas as group 0 matches; the segments may have no overlap in other areas of the code
	 */
	public static void cutAll(List<Segment> segments, Matcher matcher) {

		// i only moves forward, which relies on find() yielding matches in increasing offset order
		// over sorted, gap-free segments.
		int i = 0;
		while (matcher.find()) {
			// Skips segments ending at or before the match start.
			while (segments.get(i).getEnd() <= matcher.start()) {
				i++;
			}

			if (segments.get(i).getStart() >= matcher.end()) { // we can be sure of getEnd() > matcher.start() at this point
				continue;
			}

			// The pieces are inserted right after index i, and removing the original lets them
			// take its place.
			Segment[] parts = segments.get(i).cut(matcher.start(), matcher.end());
			for (int j = 0; j < parts.length; j++) {
				segments.add(i + j + 1, parts[j]);
			}
			segments.remove(i);
		}
	}
}
