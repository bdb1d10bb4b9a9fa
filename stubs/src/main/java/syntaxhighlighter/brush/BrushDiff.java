// Stand-in for the syntax-highlighter library: the Diff brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights unified diff output: comments, strings and keywords.
 */
public class BrushDiff extends Brush {

    public BrushDiff() {
        add("^(?:\\+\\+\\+|---|diff|index|Index:).*$", "preprocessor");
        add("^@@.*$", "keyword");
        add("^\\+.*$", "color2");
        add("^-.*$", "color3");
    }
}
