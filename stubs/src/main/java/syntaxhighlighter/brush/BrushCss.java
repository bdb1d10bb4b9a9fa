// Stand-in for the syntax-highlighter library: the Css brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights CSS: comments, strings and keywords; inside pages, the code in its script regions.
 */
public class BrushCss extends Brush {

    public BrushCss() {
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("\\b([a-z-]+)(?=\\s*:[^;{}\\n]*;)", "keyword");
        add("#[0-9a-fA-F]{3,6}\\b", "value");
        add("-?\\b\\d+(?:\\.\\d+)?(?:px|em|rem|pt|%|ex|cm|mm|in|pc|s|ms|deg)?", "value");
        add("!important", "color1");
        setHtmlScript("<style[^>]*>([\\s\\S]*?)</style>");
    }
}
