// Stand-in for the syntax-highlighter library: the Bash brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Bash: comments, strings and keywords.
 */
public class BrushBash extends Brush {

    public BrushBash() {
        add(HASH_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("\\$(?:\\w+|\\{[^}\\n]*\\}|[#?@*$!0-9])", "variable");
        addKeywords("case do done elif else esac export fi for function if in local return select then until "
                + "while", "keyword");
        addKeywords("alias cd echo eval exec exit printf read set shift source test trap unset", "functions");
    }
}
