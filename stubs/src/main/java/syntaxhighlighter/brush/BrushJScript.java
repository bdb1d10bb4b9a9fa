// Stand-in for the syntax-highlighter library: the JScript brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights JavaScript: comments, strings and keywords; inside pages, the code in its script regions.
 */
public class BrushJScript extends Brush {

    public BrushJScript() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("async await break case catch class const continue debugger default delete do else export "
                + "extends false finally for function if import in instanceof let new null of return static "
                + "super switch this throw true try typeof undefined var void while with yield", "keyword");
        setHtmlScript("<script[^>]*>([\\s\\S]*?)</script>");
    }
}
