// Stand-in for the syntax-highlighter library: the base of all brushes, written from its callers.
package syntaxhighlighter.brush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A language's highlighting rules: regular expressions, each with the style key of what it
 * matches. Subclasses add their rules in their no-argument constructor. Patterns are multi-line, so
 * "^" and "$" match at line starts and ends.
 */
public abstract class Brush {

    protected static final String C_LINE_COMMENT = "//.*$";
    protected static final String C_BLOCK_COMMENT = "/\\*[\\s\\S]*?\\*/";
    /** A "#" comment; "#" inside a word or after "$" (as in "$#") starts none. */
    protected static final String HASH_COMMENT = "(?<![\\w$#{])#.*$";
    protected static final String DOUBLE_QUOTED_STRING = "\"[^\"\\\\\\n]*(?:\\\\.[^\"\\\\\\n]*)*\"";
    protected static final String SINGLE_QUOTED_STRING = "'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'";
    protected static final String NUMBER = "\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[lLfFdD]?\\b";
    /** A preprocessor line, e.g. "#include" in C. */
    protected static final String PREPROCESSOR_LINE = "^[ \\t]*#.*$";

    private final List<Rule> rules = new ArrayList<Rule>();
    private Pattern htmlScript;

    protected void add(String regex, String styleKey) {
        rules.add(new Rule(Pattern.compile(regex, Pattern.MULTILINE), styleKey));
    }

    protected void addIgnoreCase(String regex, String styleKey) {
        rules.add(new Rule(Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE), styleKey));
    }

    /**
     * Adds the space-separated words as whole words.
     */
    protected void addKeywords(String words, String styleKey) {
        add(keywords(words), styleKey);
    }

    protected void addKeywordsIgnoreCase(String words, String styleKey) {
        addIgnoreCase(keywords(words), styleKey);
    }

    /**
     * Names the regions of a page that hold this language's code, e.g. a script element; group 1
     * is the code.
     */
    protected void setHtmlScript(String regex) {
        htmlScript = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public List<Rule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    /**
     * Null if the language is not embedded in pages.
     */
    public Pattern getHtmlScript() {
        return htmlScript;
    }

    private static String keywords(String words) {
        return "\\b(?:" + words.trim().replaceAll("\\s+", "|") + ")\\b";
    }

    /**
     * A pattern and the style key of what it matches; with a capturing group only group 1 is
     * styled.
     */
    public static final class Rule {

        private final Pattern pattern;
        private final String styleKey;

        private Rule(Pattern pattern, String styleKey) {
            this.pattern = pattern;
            this.styleKey = styleKey;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public String getStyleKey() {
            return styleKey;
        }
    }
}
