// Stand-in for the syntax-highlighter library: the Erlang brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Erlang: comments, strings and keywords.
 */
public class BrushErlang extends Brush {

    public BrushErlang() {
        add("%.*$", "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add("'[^'\\\\\\n]*(?:\\\\.[^'\\\\\\n]*)*'", "constants");
        add("^-\\w+", "preprocessor");
        add("\\b[A-Z_]\\w*", "variable");
        add(NUMBER, "value");
        addKeywords("after and andalso band begin bnot bor bsl bsr bxor case catch cond div end fun if let not "
                + "of or orelse query receive rem try when xor", "keyword");
    }
}
