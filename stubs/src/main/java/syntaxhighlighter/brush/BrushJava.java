// Stand-in for the syntax-highlighter library: the Java brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Java: comments, strings and keywords.
 */
public class BrushJava extends Brush {

    public BrushJava() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        add("@\\w+", "color1");
        addKeywords("abstract assert boolean break byte case catch char class const continue default do double "
                + "else enum extends false final finally float for goto if implements import instanceof int "
                + "interface long native new null package private protected public return short static "
                + "strictfp super switch synchronized this throw throws transient true try void volatile "
                + "while", "keyword");
    }
}
