// Stand-in for the syntax-highlighter library: the AS3 brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights ActionScript 3: comments, strings and keywords.
 */
public class BrushAS3 extends Brush {

    public BrushAS3() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("as break case catch class const continue default delete do dynamic each else extends false "
                + "final finally for function get if implements import in include instanceof interface "
                + "internal is native new null override package private protected public return set static "
                + "super switch this throw true try typeof use var void while with", "keyword");
    }
}
