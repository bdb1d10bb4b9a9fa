// Stand-in for the syntax-highlighter library: the parser that applies a brush, written from its callers.
package syntaxhighlighter.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syntaxhighlighter.brush.Brush;
import syntaxhighlighter.brush.BrushXml;

/**
 * Finds the stretches of code that the rules of a brush match. Where rules match overlapping
 * stretches, the one starting first wins (the longer one, then the earlier rule, on a tie), so a
 * keyword inside a comment or string is not reported.
 */
public class SyntaxHighlighter {

    private static final String SCRIPT_STYLE_KEY = "script";

    /**
     * Parses content[offset, offset + length). With htmlScript, a brush that names a script
     * region (e.g. PHP between "&lt;?php" and "?&gt;") is applied inside such regions only, their
     * delimiters get the "script" style and the markup around them is parsed as XML; content
     * without such a region is parsed with the brush alone. The result maps each match offset to
     * the match found there.
     */
    public Map<Integer, List<MatchResult>> parse(Brush brush, boolean htmlScript, char[] content, int offset,
            int length) {
        String text = new String(content);
        int end = offset + length;
        List<Match> matches = new ArrayList<Match>();

        Pattern script = htmlScript ? brush.getHtmlScript() : null;
        int pos = offset;
        if (script != null) {
            Brush markup = new BrushXml();
            Matcher m = script.matcher(text).region(offset, end);
            while (m.find()) {
                collect(markup, text, pos, m.start(), matches);
                matches.add(new Match(m.start(), m.start(1), SCRIPT_STYLE_KEY, -1));
                collect(brush, text, m.start(1), m.end(1), matches);
                matches.add(new Match(m.end(1), m.end(), SCRIPT_STYLE_KEY, -1));
                pos = m.end();
            }
            if (pos > offset) {
                collect(markup, text, pos, end, matches);
            }
        }
        if (pos == offset) {
            collect(brush, text, offset, end, matches);
        }

        Collections.sort(matches, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                if (a.start != b.start) {
                    return a.start < b.start ? -1 : 1;
                }
                if (a.end != b.end) {
                    return a.end > b.end ? -1 : 1;
                }
                return a.rule < b.rule ? -1 : a.rule == b.rule ? 0 : 1;
            }
        });

        Map<Integer, List<MatchResult>> result = new TreeMap<Integer, List<MatchResult>>();
        int lastEnd = offset;
        for (Match match : matches) {
            if (match.start >= lastEnd && match.end > match.start) {
                result.put(match.start, Collections.singletonList(
                        new MatchResult(match.start, match.end - match.start, match.styleKey, null)));
                lastEnd = match.end;
            }
        }
        return result;
    }

    /**
     * Adds the matches of every rule within text[start, end). A rule with a capturing group
     * highlights group 1 only.
     */
    private void collect(Brush brush, String text, int start, int end, List<Match> matches) {
        List<Brush.Rule> rules = brush.getRules();
        for (int i = 0; i < rules.size(); i++) {
            Brush.Rule rule = rules.get(i);
            Matcher m = rule.getPattern().matcher(text).region(start, end);
            while (m.find()) {
                int group = m.groupCount() > 0 && m.start(1) >= 0 ? 1 : 0;
                matches.add(new Match(m.start(group), m.end(group), rule.getStyleKey(), i));
            }
        }
    }

    private static class Match {

        private final int start;
        private final int end;
        private final String styleKey;
        private final int rule;

        private Match(int start, int end, String styleKey, int rule) {
            this.start = start;
            this.end = end;
            this.styleKey = styleKey;
            this.rule = rule;
        }
    }
}
