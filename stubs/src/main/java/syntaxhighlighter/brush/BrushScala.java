// Stand-in for the syntax-highlighter library: the Scala brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Scala: comments, strings and keywords.
 */
public class BrushScala extends Brush {

    public BrushScala() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add("\"\"\"[\\s\\S]*?\"\"\"", "string");
        add(DOUBLE_QUOTED_STRING, "string");
        add("'(?:[^'\\\\\\n]|\\\\.)'", "string");
        add(NUMBER, "value");
        add("@\\w+", "color1");
        addKeywords("abstract case catch class def do else extends false final finally for forSome if implicit "
                + "import lazy match new null object override package private protected return sealed super "
                + "this throw trait true try type val var while with yield", "keyword");
    }
}
