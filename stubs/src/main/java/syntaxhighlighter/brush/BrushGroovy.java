// Stand-in for the syntax-highlighter library: the Groovy brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Groovy: comments, strings and keywords.
 */
public class BrushGroovy extends Brush {

    public BrushGroovy() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add("\"\"\"[\\s\\S]*?\"\"\"", "string");
        add("'''[\\s\\S]*?'''", "string");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        add("@\\w+", "color1");
        addKeywords("as assert boolean break byte case catch char class continue def default do double else "
                + "enum extends false final finally float for if implements import in instanceof int "
                + "interface long new null package private protected public return short static super switch "
                + "this throw throws trait true try void while", "keyword");
    }
}
