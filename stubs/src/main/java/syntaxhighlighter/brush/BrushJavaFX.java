// Stand-in for the syntax-highlighter library: the JavaFX brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights JavaFX Script: comments, strings and keywords.
 */
public class BrushJavaFX extends Brush {

    public BrushJavaFX() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("abstract after and as assert at attribute before bind bound break catch class continue def "
                + "delete else exclusive extends false finally first for from function if import indexof init "
                + "insert instanceof into inverse last lazy mixin mod new not null on or override package "
                + "postinit private protected public public-init public-read replace return reverse sizeof "
                + "step super then this throw trigger true try tween typeof var where while with", "keyword");
        addKeywords("Boolean Duration Integer Number Object String Void", "constants");
    }
}
