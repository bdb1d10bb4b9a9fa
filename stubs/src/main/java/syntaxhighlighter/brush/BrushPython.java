// Stand-in for the syntax-highlighter library: the Python brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Python: comments, strings and keywords.
 */
public class BrushPython extends Brush {

    public BrushPython() {
        add(HASH_COMMENT, "comments");
        add("\"\"\"[\\s\\S]*?\"\"\"", "string");
        add("'''[\\s\\S]*?'''", "string");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        add("^\\s*(@[\\w.]+)", "color1");
        addKeywords("and as assert async await break class continue def del elif else except finally for from "
                + "global if import in is lambda nonlocal not or pass raise return try while with yield", "keyword");
        addKeywords("False None True self", "constants");
    }
}
